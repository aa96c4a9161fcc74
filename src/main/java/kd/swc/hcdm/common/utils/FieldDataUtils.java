package kd.swc.hcdm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * Helpers that turn plain data into the values of form fields.
 */
public final class FieldDataUtils {

    private FieldDataUtils() {
    }

    /**
     * Builds the options of a drop-down list from a map of value to caption, in the map's order. The
     * key becomes the option value (as text), the map value its caption.
     */
    public static <K> List<ComboItem> buildComboItem(Map<K, String> valueCaptionMap) {
        // A null map gives an empty list, never null.
        List<ComboItem> items = new ArrayList<>(valueCaptionMap == null ? 0 : valueCaptionMap.size());
        if (valueCaptionMap == null) {
            return items;
        }
        for (Map.Entry<K, String> entry : valueCaptionMap.entrySet()) {
            // Skipped because String.valueOf would turn a null key into the option value "null".
            if (entry.getKey() == null) {
                continue;
            }
            // The key is turned into text: key 10 becomes option value "10". Options follow the
            // map's iteration order.
            items.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey())));
        }
        return items;
    }
}
