// Outside module stand-in: the context of one batch import of versioned base data: the options it was started with.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of one batch import of versioned base data: the options the user started it with ("importtype",
 * "KeyFields").
 */
public class HisImportContext {
    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
