package kd.swc.hcdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Reads and writes of values that a record or a form model may not have: forms built from a field configuration
 * carry only the fields the configuration shows, so a value is read or written only when its field exists.
 */
public class DynamicObjectValueHelper {

    private static final String ID_SUFFIX = "_id";

    private static final String DOT_ID_SUFFIX = ".id";

    private DynamicObjectValueHelper() {
    }

    /**
     * The value of {@code key} on the record when the record has the field {@code propName} (with no
     * {@code propName}, the first part of {@code key}); null otherwise.
     * <p>
     * A key ending in "_id" or ".id" names the id of a base-data field: the id comes back as a Long, null when the
     * field is empty.
     */
    public static Object dyObjGetValueIfExist(DynamicObject dyObj, String key, String propName) {
        if (dyObj == null || key == null) {
            return null;
        }
        // For "salaryadjrsn_r.attributiontype", the field checked is "salaryadjrsn_r".
        String fieldName = propName != null ? propName : rootName(key);
        if (!dyObj.containsProperty(fieldName)) {
            return null;
        }
        // An "_id" key is read as-is when the record has a property with exactly that name. Only
        // otherwise is it taken as a base-data id. ".id" keys always take the base-data route.
        if (key.endsWith(DOT_ID_SUFFIX) || (key.endsWith(ID_SUFFIX) && !dyObj.containsProperty(key))) {
            // Both "org.id" and "org_id" read the field "org".
            String baseDataField = key.endsWith(DOT_ID_SUFFIX) ? key.substring(0, key.length() - DOT_ID_SUFFIX.length())
                : key.substring(0, key.length() - ID_SUFFIX.length());
            Object reference = dyObj.get(baseDataField);
            if (reference == null) {
                return null;
            }
            if (reference instanceof DynamicObject) {
                Object pk = ((DynamicObject) reference).getPkValue();
                // A referenced object with no primary key counts as an empty field.
                return pk == null ? null : Long.valueOf(((DynamicObject) reference).getLong("id"));
            }
            if (reference instanceof Number) {
                return ((Number) reference).longValue();
            }
            // Other values are parsed as text. Non-numeric text throws NumberFormatException.
            return Long.valueOf(reference.toString());
        }
        return dyObj.get(key);
    }

    /**
     * The value of {@code key} in row {@code rowIndex} of the model when the model has the field {@code propName};
     * null otherwise.
     */
    public static Object modelGetValueIfExist(IDataModel model, String key, int rowIndex, String propName) {
        // With propName null, the key itself must be a field of the model.
        if (model == null || model.getProperty(propName != null ? propName : key) == null) {
            return null;
        }
        return model.getValue(key, rowIndex);
    }

    /**
     * Sets {@code key} in row {@code rowIndex} of the model when the model has that field; does nothing otherwise.
     */
    public static void modelSetValueIfExist(IDataModel model, String key, Object value, int rowIndex) {
        // The value is written only when the key itself is a field. Unlike the getters, there is
        // no propName here.
        if (model == null || key == null || model.getProperty(key) == null) {
            return;
        }
        model.setValue(key, value, rowIndex);
    }

    private static String rootName(String key) {
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }
}
