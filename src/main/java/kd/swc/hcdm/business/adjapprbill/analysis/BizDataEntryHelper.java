package kd.swc.hcdm.business.adjapprbill.analysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.IFieldIdGenerationParam;

/**
 * Business data of employees (hcdm_bizdata: an employee's value of a business item on a date) as the decision
 * analysis reads it, and the value fields of the business data form: a number, a text and a date field, of which the
 * business item's data type shows one.
 */
public class BizDataEntryHelper {

    /** Key of the lower end of an interval value. */
    public static final String MIN_VALUE_KEY = "min";

    /** Key of the upper end of an interval value. */
    public static final String MAX_VALUE_KEY = "max";

    private static final String BIZ_DATA = "hcdm_bizdata";

    private static final String BIZ_DATA_FIELDS = "id,employee,person,bizitem,bizitement,value,bizdate,bizdatasource";

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private static final String KEY_DECIMAL = "bizitementdecimal";

    private static final String KEY_TEXT = "bizitementtext";

    private static final String KEY_DATE = "bizitementdate";

    private BizDataEntryHelper() {
    }

    /**
     * The business data source with the number, or null.
     */
    public static DynamicObject queryBizDataSource(String number) {
        return BusinessDataServiceHelper.loadSingle("hcdm_bizdatasource", "id,number,name",
            new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * The adjustment file person that passes the filter, with its person's id as "person_id"; null when none.
     */
    public static DynamicObject queryAdjFilePerson(QFilter filter) {
        return QueryServiceHelper.queryOne("hcdm_adjfileperson", "id,person.id as person_id", new QFilter[] {filter});
    }

    /**
     * The business data of the employees for the business items, dated within the period (an open end when a date
     * is missing).
     */
    public static DynamicObject[] queryBizdatasByEmployee(Set<Long> employeeIds, Set<Long> bizitemIds, Date beginDate,
        Date endDate) {
        // Empty or null id sets return an empty array without querying.
        if (employeeIds == null || employeeIds.isEmpty() || bizitemIds == null || bizitemIds.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee", "in", new ArrayList<>(employeeIds)));
        filters.add(new QFilter("bizitem", "in", new ArrayList<>(bizitemIds)));
        if (beginDate != null) {
            // Both date bounds are inclusive.
            filters.add(new QFilter("bizdate", ">=", beginDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", endDate));
        }
        // Newest first, so the first row of an employee and item is its latest value.
        return BusinessDataServiceHelper.load(BIZ_DATA, BIZ_DATA_FIELDS, filters.toArray(new QFilter[0]), "bizdate desc");
    }

    /**
     * The text a business data row shows for its value, by its business item's data type (one value, also for an
     * interval item); the value is the row's own, else that of its chosen value record; null when the row has no
     * business item or no value.
     */
    public static String getDisplayValueOfBizDataList(DynamicObject row) {
        Object bizItem = row.get("bizitem");
        String value = row.getString("value");
        // The entity type is checked for the property so that rows loaded without "bizitement"
        // still work. The instanceof check also covers a null reference.
        if ((value == null || value.isEmpty()) && row.getDataEntityType().getProperty("bizitement") != null
            && row.get("bizitement") instanceof DynamicObject) {
            // a value chosen from the item's values is held by that value record
            value = row.getDynamicObject("bizitement").getString("name");
        }
        if (bizItem == null || value == null || value.isEmpty()) {
            return null;
        }
        DataTypeEnum dataType = DataTypeEnum.getByCode(row.getInt("bizitem.datatype"));
        // The interval flag is false even for interval items, so an interval shows its stored text
        // as it is: "10,20" is not a number and comes back unchanged.
        return BizItemEntryHelper.dbValueToDisplayValue(dataType, false, value);
    }

    /**
     * The value fields of the business data form: a number (with the scale), a text and a date field.
     *
     * @param entityMetadata the business data metadata (the fields do not depend on it, may be null)
     */
    public static FlexPanelAp createFlexPanelAp(EntityMetadata entityMetadata, int scale) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("valuepanelap");
        for (EntryParamContainer container : createFlexBuildParam(entityMetadata, scale)) {
            // The keys come from FixedKey, so each one equals one of the KEY_ constants tested
            // below.
            String key = container.getFieldIdGenerationParam().generateKey();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(key);
            fieldAp.setName(container.getCaption());
            fieldAp.setFireUpdEvt(true);
            if (KEY_TEXT.equals(key)) {
                fieldAp.setField(new TextField());
            } else if (KEY_DECIMAL.equals(key)) {
                DecimalField decimalField = new DecimalField();
                // Only the number field takes the scale; text and date fields get none.
                decimalField.setScale(container.getScale());
                fieldAp.setField(decimalField);
            } else if (KEY_DATE.equals(key)) {
                fieldAp.setField(new DateField());
            }
            panelAp.getItems().add(fieldAp);
        }
        return panelAp;
    }

    /**
     * The descriptions of the value fields of the business data form: a number with the scale, a text and a date.
     *
     * @param entityMetadata the business data metadata (the fields do not depend on it, may be null)
     */
    public static List<EntryParamContainer> createFlexBuildParam(EntityMetadata entityMetadata, int scale) {
        // All three fields share one caption, because only the one matching the item's data type
        // shows.
        String caption = ResManager.loadKDString("值", "BizDataEntryHelper_0", SWC_HCDM_BUSINESS);
        List<EntryParamContainer> containers = new ArrayList<>(3);
        containers.add(container(KEY_DECIMAL, "decimalfield", caption, scale));
        containers.add(container(KEY_TEXT, "textfield", caption, 0));
        containers.add(container(KEY_DATE, "datefield", caption, 0));
        return containers;
    }

    /**
     * A generated field of a fixed key; also the value list columns of {@link BizItemEntryHelper}.
     */
    static EntryParamContainer container(String key, String fieldType, String caption, int scale) {
        EntryParamContainer container = new EntryParamContainer();
        // FixedKey returns the key unchanged, so the generated field is named exactly by it, e.g.
        // "bizitementdecimal".
        container.setFieldIdGenerationParam(new FixedKey(key));
        container.setFieldType(fieldType);
        container.setCaption(new LocaleString(caption));
        container.setScale(scale);
        return container;
    }

    /**
     * The key of a generated field, which is fixed.
     */
    private static final class FixedKey implements IFieldIdGenerationParam {

        private final String key;

        FixedKey(String key) {
            this.key = key;
        }

        @Override
        public String generateKey() {
            return key;
        }
    }
}
