package kd.swc.hcdm.business.country;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * The country of a form and the base data it refers to: selections limited to the form's country, and a change of
 * country confirmed before the data of the old country is cleared.
 */
public class CountryHelper {

    private static final String COUNTRY = "country";
    private static final String AREA_TYPE = "areatype";
    private static final String AREA_TYPE_GLOBAL = "1";

    /**
     * The plugin hears the selection of each base-data field, to limit it to the form's country.
     */
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, List<String> fields) {
        // A field whose control is not a base-data field is skipped without notice. So is every
        // field when the plugin is not a BeforeF7SelectListener.
        for (String field : fields) {
            Control control = plugin.getView().getControl(field);
            if (control instanceof BasedataEdit && plugin instanceof BeforeF7SelectListener) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /**
     * Before a selection: with no country on the form it shows an error and returns true (the selection is to be
     * cancelled); else it limits the selection to the form's country and returns false. The limit of a field's
     * selection (property given) is the field's own filter, which stays whatever filters the plugin then sets; else
     * (a list of the entity) it is added to the filters passed in.
     *
     * @param withoutCountry true: records that belong to no country (they serve every country) are offered too
     */
    public static boolean checkInvalidAndSetFilter(AbstractFormPlugin plugin, IDataEntityProperty property, String entityId,
        List<QFilter> filters, boolean withoutCountry) {
        // A country id of 0 means the form has no country.
        long countryId = plugin.getView().getModel().getDataEntity().getLong("country.id");
        if (countryId == 0L) {
            plugin.getView().showErrorNotification(HCDMErrInfoEnum.COMMON_COUNTRY_NOT_EXISTS.getMsg());
            return true;
        }
        Control control = property == null ? null : plugin.getView().getControl(property.getName());
        // Here the country filter is set on the control itself, and the filters list is left
        // untouched.
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).setQFilter(countryFilter(countryId, withoutCountry));
        } else {
            // The list must be mutable whenever no property is given or its control is not a
            // base-data field.
            filters.add(countryFilter(countryId, withoutCountry));
        }
        return false;
    }

    /**
     * Like the plugin form, for a data object that holds the country: true (and no filter) when it has none, the caller
     * telling the user; records of no country are offered too.
     */
    public static boolean checkInvalidAndSetFilter(DynamicObject dataEntity, IDataEntityProperty property, String entityId,
        List<QFilter> filters) {
        long countryId = dataEntity.getLong("country.id");
        if (countryId == 0L) {
            return true;
        }
        // Records of no country are always offered by this form.
        filters.add(countryFilter(countryId, true));
        return false;
    }

    private static QFilter countryFilter(long countryId, boolean withoutCountry) {
        QFilter countryFilter = new QFilter("country", "=", countryId);
        if (withoutCountry) {
            // Records whose country is empty match as well.
            countryFilter.or(QFilter.isNull("country"));
        }
        return countryFilter;
    }

    /**
     * Before the selection of one of the fields: limited to the form's country, or cancelled when the form has none.
     */
    public static void beforeF7SelectForCountry(AbstractFormPlugin plugin, BeforeF7SelectEvent event, List<String> fields) {
        IDataEntityProperty property = event.getProperty();
        if (fields.contains(property.getName())
            && checkInvalidAndSetFilter(plugin, property, null, event.getCustomQFilters(), true)) {
            event.setCancel(true);
        }
    }

    /**
     * Whether the record belongs to another country than the given one; a reference whose parent changed counts too.
     */
    public static boolean isCountryChanged(DynamicObject baseDataDy, long countryId, boolean refChanged) {
        if (refChanged) {
            return true;
        }
        long refCountryId = baseDataDy == null ? 0L : baseDataDy.getLong("country.id");
        // A null record, or one of no country, never counts as changed.
        return refCountryId != 0L && refCountryId != countryId;
    }

    /**
     * The open page with the id, a child page of the form; null when it is not open.
     */
    public static IFormView getSubPageView(String pageId) {
        return pageId == null ? null : SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /**
     * After the data is bound: a form whose area type is global (1) needs no country and hides it; otherwise the
     * country is required.
     */
    public static void afterBindDataForCountry(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // A form without an areatype property always needs a country.
        boolean global = model.getDataEntityType().getProperty(AREA_TYPE) != null
            && AREA_TYPE_GLOBAL.equals(model.getDataEntity().getString(AREA_TYPE));
        plugin.getView().setVisible(!global, COUNTRY);
        Control country = plugin.getView().getControl(COUNTRY);
        if (country instanceof FieldEdit) {
            ((FieldEdit) country).setMustInput(!global);
        }
    }

    /**
     * The messages per kind of data, in the given order, each empty and joined by the stop sign.
     */
    public static Map<HCDMErrInfoEnum, StringJoiner> getSortLinkedMap(List<HCDMErrInfoEnum> order) {
        // The insertion order fixes the order of the lines in getErrMsg.
        Map<HCDMErrInfoEnum, StringJoiner> map = new LinkedHashMap<>(order.size());
        for (HCDMErrInfoEnum errInfoEnum : order) {
            map.put(errInfoEnum, new StringJoiner(HCDMErrInfoEnum.COMMON_STOP_SIGN.getMsg()));
        }
        return map;
    }

    /**
     * Whether the referenced record no longer fits the country; its name is then added under the message kind.
     * A reference whose parent was already reported (refChanged) counts as changed and adds nothing.
     */
    public static boolean setErrMsgMap(long countryId, Map<HCDMErrInfoEnum, StringJoiner> errMsgMap, DynamicObject baseDataDy,
        boolean refChanged, HCDMErrInfoEnum errInfoEnum) {
        if (refChanged) {
            return true;
        }
        if (baseDataDy == null) {
            return false;
        }
        long refCountryId = baseDataDy.getLong("country.id");
        if (refCountryId == 0L || refCountryId == countryId) {
            return false;
        }
        // A kind not seeded by getSortLinkedMap is added here and comes after the seeded kinds.
        errMsgMap.computeIfAbsent(errInfoEnum, key -> new StringJoiner(HCDMErrInfoEnum.COMMON_STOP_SIGN.getMsg()))
            .add(baseDataDy.getString("name"));
        return true;
    }

    /**
     * One line per kind of data that has names.
     */
    public static StringJoiner getErrMsg(Map<HCDMErrInfoEnum, StringJoiner> errMsgMap) {
        StringJoiner msg = new StringJoiner("\r\n");
        for (Map.Entry<HCDMErrInfoEnum, StringJoiner> entry : errMsgMap.entrySet()) {
            // Kinds with no names are left out. With no names at all, the result is empty.
            if (entry.getValue().length() > 0) {
                msg.add(entry.getKey().getMsg(entry.getValue().toString()));
            }
        }
        return msg;
    }

    /**
     * After a field of the policy (the country) changed: when data of the old country would be cleared, the user is
     * asked first; the answer comes to confirmCallBackForCountry with the old value.
     */
    public static void propertyChangedForCountry(AbstractFormPlugin plugin, PropertyChangedArgs args, CountryPolicy policy) {
        String field = args.getProperty().getName();
        HCDMErrInfoEnum errInfoEnum = policy.getErrorInfoEnums().get(field);
        // Fields without a message in the policy, and plugins that cannot say what changed, get no
        // question.
        if (errInfoEnum == null || !(plugin instanceof CountryRefChanged)) {
            return;
        }
        StringJoiner changedInfo = ((CountryRefChanged) plugin).getChangedInfoOfRefField(false);
        if (changedInfo.length() == 0) {
            return;
        }
        // Without delAfterConfirm the user only sees a tip, and nothing is cleared.
        if (!policy.isDelAfterConfirm()) {
            plugin.getView().showTipNotification(changedInfo.toString());
            return;
        }
        // The old record's key goes with the confirm so that cancel can restore it. It is null
        // when the old value was empty or not a record.
        Object oldValue = args.getChangeSet()[0].getOldValue();
        String oldId = oldValue instanceof DynamicObject ? String.valueOf(((DynamicObject) oldValue).getPkValue()) : null;
        plugin.getView().showConfirm(errInfoEnum.getMsg(), changedInfo.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener(field, plugin), null, oldId);
    }

    /**
     * The answer to the change of country: cancel puts the old country back; otherwise the data of other countries
     * is cleared by the policy.
     */
    public static void confirmCallBackForCountry(AbstractFormPlugin plugin, MessageBoxClosedEvent event, CountryPolicy policy) {
        String field = event.getCallBackId();
        // Answers to other confirms, whose callback id is not a policy field, are ignored.
        if (!policy.getErrorInfoEnums().containsKey(field)) {
            return;
        }
        IDataModel model = plugin.getView().getModel();
        // Values are set between beginInit and endInit. The finally block makes sure endInit runs
        // even when clearing throws.
        model.beginInit();
        try {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                model.setValue(field, event.getCustomVaule());
            } else {
                clearOtherCountryData(model, policy);
            }
        } finally {
            model.endInit();
        }
        // Embedded data is cleared only on confirmation, and only after endInit.
        if (!MessageBoxResult.Cancel.equals(event.getResult()) && plugin instanceof CountryRefChanged) {
            ((CountryRefChanged) plugin).clearCountryRefData();
        }
        plugin.getView().updateView();
    }

    private static void clearOtherCountryData(IDataModel model, CountryPolicy policy) {
        long countryId = model.getDataEntity().getLong("country.id");
        for (Map.Entry<String, CountryPolicy.ClearDataPolicyEnum> entry : policy.getClearPolicies().entrySet()) {
            String field = entry.getKey();
            // Null means a header field, or a field found in no entry.
            String entryKey = entryOf(model, field);
            if (entryKey == null) {
                Object value = model.getValue(field);
                if (value instanceof DynamicObjectCollection) {
                    List<Object> kept = new ArrayList<>();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        // Each row of a multi-select base-data field holds its record under
                        // fbasedataid.
                        DynamicObject ref = row.getDynamicObject("fbasedataid");
                        if (fits(ref, countryId)) {
                            kept.add(ref.getPkValue());
                        }
                    }
                    // Only the ids of fitting records are kept. An empty array clears the field.
                    model.setValue(field, kept.toArray());
                } else if (!fits((DynamicObject) value, countryId)) {
                    model.setValue(field, null);
                }
                continue;
            }
            // Row indexes are gathered and deleted after the loop, so the indexes stay valid while
            // iterating.
            List<Integer> deleted = new ArrayList<>();
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            for (int row = 0; row < rows.size(); row++) {
                if (!fits(rows.get(row).getDynamicObject(field), countryId)) {
                    if (entry.getValue() == CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE) {
                        deleted.add(row);
                    } else {
                        model.setValue(field, null, row);
                    }
                }
            }
            // This runs even when no rows were marked; the array is then empty.
            model.deleteEntryRows(entryKey, deleted.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** A record of no country serves every country, as the selection offers it and the question leaves it out. */
    private static boolean fits(DynamicObject ref, long countryId) {
        if (ref == null) {
            return true;
        }
        long refCountryId = ref.getLong("country.id");
        return refCountryId == 0L || refCountryId == countryId;
    }

    private static String entryOf(IDataModel model, String field) {
        // A header field takes precedence over an entry field of the same name.
        if (model.getDataEntityType().getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty prop : model.getDataEntityType().getProperties().values()) {
            // The first entry that holds the field is used.
            if (prop instanceof EntryProp && ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return prop.getName();
            }
        }
        return null;
    }
}
