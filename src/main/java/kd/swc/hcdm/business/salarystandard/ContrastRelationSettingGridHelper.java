/*
 * Builds the contrast setting grid of a salary standard and keeps the parent page's contrast rows
 * in step with it. The entry layout comes from createEntryApForSettingForm and the matching entry
 * type properties from registerPropertyForSettingForm. The properties must be registered before
 * setFormDataForSettingForm runs, because mulValue reads each property column's MulBasedataProp
 * from the row's type. Grid rows are tied to parent rows only by row index: updates find or add
 * the parent row through getOrCreateParentRowWithIdx. They end in saveParentEntryChange, which
 * reorders and renumbers the parent's contrast entry, refreshes it on the view and rebuilds the
 * standard cached under the parent page id.
 */
package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;

/**
 * The contrast setting grid of a salary standard (hcdm_contrastsetgridview, entry "entryentity")
 * and its parent's contrast rows (entry contrastsumdata). A grid row is one contrast row: its row
 * index "dgff_rowindex" (the sumrowindex of the parent row), the range text "dgff_grade_rank", the
 * link "dgff_lookup" and one multi-select column "dgdf_2_mulbasedatafield_&lt;config id&gt;" per contrast
 * property.
 */
public class ContrastRelationSettingGridHelper {

    /**
     * Hidden column: it is registered on the entry type but has no FieldAp in the entry. It
     * carries the parent row's sum row index, which is how updateFieldValToParent finds the parent
     * row for a grid row.
     */
    private static final String ROW_INDEX = new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();

    private static final String GRADE_RANK = new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank").generateKey();

    private static final String LOOKUP = new DynamicCommonFieldIdGenerationParam("dgff", "lookup").generateKey();

    private static final String ENTRY_KEY = "entryentity";

    private static final String RES = "swc-hcdm-business";

    private ContrastRelationSettingGridHelper() {
    }

    /**
     * The key of the column of a contrast property.
     */
    public static String propKey(Long propConfigId) {
        // The config id is built into the key so that updateFieldValToParent can read it back with
        // parseFrom(key).getIdentityId(). The "dgdf" prefix is the test that method uses to pick
        // property columns and skip the "dgff" ones.
        return new DynamicFieldIdGenerationParamForTabular("dgdf", SalaryStdGridDisplayTypeEnum.TABULAR,
            "mulbasedatafield", propConfigId).generateKey();
    }

    /**
     * The grid's entry: range, link and the property columns.
     */
    public static EntryAp createEntryApForSettingForm(EntityMetadata entityMetadata, SalaryStandardBaseEntity base,
        List<ContrastPropEntity> props) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(ENTRY_KEY);
        // The range and link columns are locked text fields; only the property columns are
        // editable.
        entryAp.getItems().add(fieldAp(GRADE_RANK, ResManager.loadKDString("薪等薪档", "ContrastRelationSettingGridHelper_0", RES), true));
        entryAp.getItems().add(fieldAp(LOOKUP, ResManager.loadKDString("详情", "ContrastRelationSettingGridHelper_1", RES), true));
        for (ContrastPropEntity prop : props) {
            // The property column starts as a text field from fieldAp, and its field is then
            // replaced by a multi-select field.
            FieldAp propAp = fieldAp(propKey(prop.getPropConfigId()), propName(prop), false);
            MulBasedataField propField = new MulBasedataField();
            propField.setKey(propAp.getKey());
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            // With no config the field has a null base entity number; the matching property in
            // registerPropertyForSettingForm gets the same null entity.
            propField.setBaseEntityNumber(config == null ? null : config.getObjectTypeIId());
            propAp.setField(propField);
            entryAp.getItems().add(propAp);
        }
        return entryAp;
    }

    private static FieldAp fieldAp(String key, String caption, boolean locked) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(caption));
        fieldAp.setFireUpdEvt(true);
        if (locked) {
            // Locking every listed status keeps the column read-only whether the grid is new,
            // edited, viewed, submitted or audited.
            fieldAp.setLock("new,edit,view,submit,audit");
        }
        TextField field = new TextField();
        field.setKey(key);
        fieldAp.setField(field);
        return fieldAp;
    }

    /**
     * Adds the properties of the grid's columns to its entry type.
     */
    public static void registerPropertyForSettingForm(SalaryStandardBaseEntity base, List<ContrastPropEntity> props,
        EntryType entryType) {
        // A null entry type is quietly ignored, so nothing is registered.
        if (entryType == null) {
            return;
        }
        // Stored as an integer with no caption, because the column is never shown.
        register(entryType, new FieldProp(ROW_INDEX, "integer"), null);
        register(entryType, new TextProp(GRADE_RANK), ResManager.loadKDString("薪等薪档", "ContrastRelationSettingGridHelper_0", RES));
        register(entryType, new TextProp(LOOKUP), ResManager.loadKDString("详情", "ContrastRelationSettingGridHelper_1", RES));
        for (ContrastPropEntity prop : props) {
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            String entity = config == null ? null : config.getObjectTypeIId();
            register(entryType, new MulBasedataProp(propKey(prop.getPropConfigId()), entity), propName(prop));
        }
    }

    /**
     * A property already on the type is left as it is, so registering twice adds no duplicates and
     * the first caption stays. dbIgnore keeps these columns out of storage.
     */
    private static void register(EntryType entryType, DynamicProperty property, String caption) {
        if (entryType.getProperty(property.getName()) != null) {
            return;
        }
        if (caption != null) {
            property.setDisplayName(new LocaleString(caption));
        }
        property.setDbIgnore(true);
        entryType.registerSimpleProperty(property);
    }

    private static String propName(ContrastPropEntity prop) {
        ContrastPropConfigEntity config = prop.getPropConfigEntity();
        // With no config the caption falls back to the id as text; config id 1001 would be
        // captioned "1001".
        return config == null ? String.valueOf(prop.getPropConfigId()) : config.getName();
    }

    /**
     * Fills the grid rows from the contrast rows, in row index order.
     */
    public static void setFormDataForSettingForm(DynamicObjectCollection rows, List<SalaryGradeEntity> grades,
        List<SalaryRankEntity> ranks, List<ContrastPropEntity> props, List<ContrastRowDataEntity> contrastRows,
        SalaryStandardBaseEntity base) {
        List<SalaryRankEntity> standardRanks = GradeRankHelper.fetchStandardRank(ranks);
        Map<Integer, String> gradeNames = GradeRankHelper.getGradeIndexNameMap(grades);
        Map<Integer, String> rankNames = GradeRankHelper.getRankIndexNameMap(standardRanks);
        // Range names include rank names when the standard uses salary ranks, and always for a
        // broadband table.
        boolean useRank = base.isUseSalaryRank() || base.getType() == SalaryStandardTypeEnum.BROADBAND;
        // Referenced objects are loaded once per property for all rows, not once per row.
        Map<Long, Map<Long, DynamicObject>> values = loadValues(props, contrastRows);
        // Sorts a copy, so the caller's list keeps its order; rows with indexes 3, 1, 2 are added
        // as 1, 2, 3.
        List<ContrastRowDataEntity> sorted = new ArrayList<>(contrastRows);
        sorted.sort(Comparator.comparingInt(ContrastRowDataEntity::getRowIndex));
        for (ContrastRowDataEntity contrastRow : sorted) {
            DynamicObject row = rows.addNew();
            row.set(ROW_INDEX, contrastRow.getRowIndex());
            GradeRankRangeDBEntity range = contrastRow.getGradeRankRangeDBEntity();
            // The rank count passed on is at least 1, so a range with rankNum 0 is named as if it
            // had one rank.
            String text = range == null ? "" : GradeRankHelper.getRangeNamesByRangeCode(range.getRuntimeRangeCodeArr(),
                Math.max(range.getRankNum(), 1), gradeNames, rankNames, useRank);
            // A row with no range, or a range that yields no names, shows the shared empty display
            // text and gets no "view details" link.
            row.set(GRADE_RANK, text.isEmpty() ? SalaryStandardConstants.EMPTY_GR_DISPLAY() : text);
            row.set(LOOKUP, text.isEmpty() ? null : ResManager.loadKDString("查看详情", "ContrastRelationSettingGridHelper_2", RES));
            for (ContrastPropEntity prop : props) {
                // A property with no values in this row gives null ids, which mulValue turns into
                // an empty collection.
                List<Long> ids = contrastRow.getStdPropValueMap().get(prop.getPropConfigId());
                row.set(propKey(prop.getPropConfigId()),
                    mulValue(row, propKey(prop.getPropConfigId()), ids, values.get(prop.getPropConfigId())));
            }
        }
    }

    /**
     * For each property, collects the union of ids over all rows and loads id, number and name for
     * them in one query. The query is skipped when there are no ids, no config or no object type;
     * the property then maps to an empty map. Ids the query does not return are absent from the
     * map.
     */
    private static Map<Long, Map<Long, DynamicObject>> loadValues(List<ContrastPropEntity> props,
        List<ContrastRowDataEntity> contrastRows) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(props.size());
        for (ContrastPropEntity prop : props) {
            Set<Long> ids = new HashSet<>(16);
            for (ContrastRowDataEntity row : contrastRows) {
                List<Long> rowIds = row.getStdPropValueMap().get(prop.getPropConfigId());
                if (rowIds != null) {
                    ids.addAll(rowIds);
                }
            }
            Map<Long, DynamicObject> loaded = new HashMap<>(ids.size());
            ContrastPropConfigEntity config = prop.getPropConfigEntity();
            if (!ids.isEmpty() && config != null && config.getObjectTypeIId() != null) {
                for (DynamicObject obj : BusinessDataServiceHelper.load(config.getObjectTypeIId(), "id,number,name",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                    loaded.put(obj.getLong("id"), obj);
                }
            }
            result.put(prop.getPropConfigId(), loaded);
        }
        return result;
    }

    private static MulBasedataDynamicObjectCollection mulValue(DynamicObject owner, String key, List<Long> ids,
        Map<Long, DynamicObject> loaded) {
        // The cast needs the column to be registered as a MulBasedataProp on the row's type, so
        // registerPropertyForSettingForm must run before this.
        DynamicObjectType itemType = ((MulBasedataProp) owner.getDynamicObjectType().getProperty(key))
            .getDynamicCollectionItemPropertyType();
        MulBasedataDynamicObjectCollection value = new MulBasedataDynamicObjectCollection(itemType, owner);
        if (ids == null) {
            return value;
        }
        // Ids keep their order, and a duplicate id gives a duplicate item.
        for (Long id : ids) {
            DynamicObject item = value.addNew();
            DynamicObject ref = loaded == null ? null : loaded.get(id);
            // An id that was not loaded still gets a reference object holding only its id, so the
            // value survives even without number or name.
            if (ref == null) {
                ref = new DynamicObject(((BasedataProp) itemType.getProperty("fbasedataid")).getDynamicComplexPropertyType());
                ref.set("id", id);
            }
            item.set("fbasedataid", ref);
            // The reference object and its id field are both set.
            item.set("fbasedataid_id", id);
        }
        return value;
    }

    /**
     * The parent's contrast row of a row index, added when there is none.
     */
    public static DynamicObject getOrCreateParentRowWithIdx(int rowIndex, IFormView parentView) {
        // Scans the parent's contrast entry linearly and returns the first row with that index, so
        // if indexes repeat, later rows are never found. A new row carries only its index; callers
        // set the rest.
        DynamicObjectCollection rows = parentView.getModel().getDataEntity(true)
            .getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        for (DynamicObject row : rows) {
            if (row.getInt(EntityConverter.SUM_ROW_INDEX) == rowIndex) {
                return row;
            }
        }
        DynamicObject row = rows.addNew();
        row.set(EntityConverter.SUM_ROW_INDEX, rowIndex);
        return row;
    }

    /**
     * Writes the property values of a grid row into its parent row; with save the parent is marked
     * changed and refreshed at once.
     */
    public static void updateFieldValToParent(DynamicObject childRow, IFormView parentView, IFormView childView,
        boolean save) {
        // A grid row with no row index set reads as 0 from getInt and so maps to parent row 0.
        DynamicObject parentRow = getOrCreateParentRowWithIdx(childRow.getInt(ROW_INDEX), parentView);
        Map<Long, List<Long>> values = new LinkedHashMap<>(8);
        // Iterates over a copy of the key set.
        for (String key : new ArrayList<>(childRow.getValues().keySet())) {
            if (!key.startsWith("dgdf")) {
                continue;
            }
            Long propId = DynamicFieldIdGenerationParamForTabular.parseFrom(key).getIdentityId();
            Object value = childRow.get(key);
            if (propId == null || !(value instanceof DynamicObjectCollection)) {
                continue;
            }
            List<Long> ids = EntityConverter.getPkIdFromMulBaseData((DynamicObjectCollection) value);
            // Properties with nothing selected are left out of the map.
            if (!ids.isEmpty()) {
                values.put(propId, ids);
            }
        }
        // The parent's contrast data is replaced, not merged, so properties omitted above are
        // cleared there. The grade-rank range of the parent row is not touched.
        parentRow.set(EntityConverter.CONTRAST_DATA, EntityConverter.contrastDataToString(values));
        if (save) {
            saveParentEntryChange(parentView);
        }
    }

    /**
     * Writes contrast rows into the parent: with updateAll the parent's rows are replaced, else each
     * row replaces the parent row of its row index (or is added).
     */
    public static void updateToParentEntry(List<ContrastRowDataEntity> contrastRows, IFormView parentView,
        boolean updateAll) {
        DynamicObjectCollection rows = parentView.getModel().getDataEntity(true)
            .getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        // Once the rows are cleared, getOrCreateParentRowWithIdx finds nothing, so every contrast
        // row becomes a new parent row.
        if (updateAll) {
            rows.clear();
        }
        for (ContrastRowDataEntity contrastRow : contrastRows) {
            DynamicObject row = getOrCreateParentRowWithIdx(contrastRow.getRowIndex(), parentView);
            row.set(EntityConverter.CONTRAST_DATA, EntityConverter.contrastDataToString(contrastRow.getStdPropValueMap()));
            // A null range is stored as an empty string.
            row.set(EntityConverter.GRADE_RANK_RANGE, contrastRow.getGradeRankRange() == null ? "" : contrastRow.getGradeRankRange());
        }
        // Unlike the other writers, this always saves and refreshes the parent.
        saveParentEntryChange(parentView);
    }

    /**
     * Deletes the parent rows whose row index is not among those kept.
     */
    public static void deleteEntryRowByRowIndex(Set<Integer> keptRowIndexes, IFormView parentView, boolean save) {
        DynamicObjectCollection rows = parentView.getModel().getDataEntity(true)
            .getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        // An empty set of kept indexes removes every parent row.
        rows.removeIf(row -> !keptRowIndexes.contains(row.getInt(EntityConverter.SUM_ROW_INDEX)));
        if (save) {
            saveParentEntryChange(parentView);
        }
    }

    /**
     * The greatest row index of the grid rows of a view (or, with fromParent, of the parent's
     * contrast rows); -1 when there are none.
     */
    public static int getLastRowIndex(IFormView view, boolean fromParent) {
        // Starting at -1 makes last + 1 equal 0 when there are no rows; rows with indexes 0, 2 and
        // 5 give 5.
        int last = -1;
        if (fromParent) {
            for (DynamicObject row : view.getModel().getEntryEntity(EntityConverter.ENTRY_CONTRAST_DATA)) {
                last = Math.max(last, row.getInt(EntityConverter.SUM_ROW_INDEX));
            }
        } else {
            for (DynamicObject row : view.getModel().getEntryEntity(ENTRY_KEY)) {
                last = Math.max(last, row.getInt(ROW_INDEX));
            }
        }
        return last;
    }

    /**
     * Marks the parent changed, numbers its contrast rows, refreshes them on the view and in the
     * standard cached for the parent page.
     */
    public static void saveParentEntryChange(IFormView parentView) {
        IDataModel model = parentView.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        List<DynamicObject> ordered = new ArrayList<>(rows);
        // List.sort is stable, so rows sharing an index keep their relative order. Clearing and
        // re-adding puts the sorted order into the entry itself.
        ordered.sort(Comparator.comparingInt(row -> row.getInt(EntityConverter.SUM_ROW_INDEX)));
        rows.clear();
        rows.addAll(ordered);
        for (int i = 0; i < rows.size(); i++) {
            // Renumbers seq from 1 in index order; rows with indexes 4 and 1 get seq 2 and 1.
            rows.get(i).set("seq", i + 1);
        }
        model.setDataChanged(true);
        parentView.updateView(EntityConverter.ENTRY_CONTRAST_DATA);
        SalaryStandardEntryData cached = SalaryStandardCacheHelper.getEntryData(parentView.getPageId());
        // With no standard cached for the parent page, only the view is refreshed. Otherwise the
        // cached contrast rows are rebuilt from the whole entry and its contrast properties and
        // put back, so later cache reads see this change.
        if (cached != null) {
            cached.buildContrastRowData(EntityConverter.entryToContrastRowDataEntity(rows,
                EntityConverter.dynamicObjToContrastPropEntity(dataEntity.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_PROP))));
            SalaryStandardCacheHelper.putEntryData(parentView.getPageId(), cached);
        }
    }
}
