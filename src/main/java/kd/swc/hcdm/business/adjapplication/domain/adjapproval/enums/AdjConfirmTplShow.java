package kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Buttons that a confirmation template shows to the person (multi-select field buttonselect of the template): each
 * code stands for the key of the button on the confirmation page.
 */
public enum AdjConfirmTplShow {
    CONFIRM("1", "confirm"),
    REFUSE("2", "refuse");

    private final String code;
    private final String key;

    AdjConfirmTplShow(String code, String key) {
        this.code = code;
        this.key = key;
    }

    /**
     * The button keys of the given codes, in the codes' order; unknown codes are skipped. The list is modifiable.
     */
    public static List<String> getKeysByCode(List<String> codes) {
        // Each code adds the key of every constant with that code, so a code given twice yields
        // its key twice. Null codes are skipped, but a null list is not accepted.
        List<String> keys = new ArrayList<>(codes.size());
        for (String code : codes) {
            for (AdjConfirmTplShow value : values()) {
                if (value.code.equals(code)) {
                    keys.add(value.key);
                }
            }
        }
        return keys;
    }
}
