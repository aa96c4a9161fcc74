// Outside module stand-in: the log of one import run, where validators write row errors.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The log of one import run, handed to validators: the error messages by Excel row.
 */
public class ImportLog {
    private final Map<Integer, List<String>> errors = new TreeMap<>();

    /** Writes an error of a row. */
    public void log(int rowIndex, String message) {
        errors.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    /** The error messages by row. */
    public Map<Integer, List<String>> getErrors() {
        return errors;
    }
}
