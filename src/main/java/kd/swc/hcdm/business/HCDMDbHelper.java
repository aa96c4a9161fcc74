package kd.swc.hcdm.business;

import java.util.Collections;

/**
 * SQL helpers of the compensation module.
 */
public class HCDMDbHelper {

    /**
     * The placeholder list of an IN clause: "(?,?,?)" for 3. With no value it is "(NULL)", which matches nothing.
     */
    public static String getFidHolder(int count) {
        // A negative count also gives "(NULL)"; Collections.nCopies would reject it.
        if (count <= 0) {
            return "(NULL)";
        }
        return "(" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }
}
