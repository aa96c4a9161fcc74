package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;

/**
 * The display mode panels of the salary standard pages: check boxes "item_&lt;item identity&gt;"
 * (one per item of the standard), "rank_&lt;rank identity&gt;" (one per standard rank, and one for the
 * special ranks of a broadband table under the identity of SalaryRankLabelEnum.SPECIAL) and, for a
 * salary count table, "show_salary_count". A panel shows either the rank boxes (isRank) or the item
 * boxes. The properties of the boxes are registered for every standard item in the system and every
 * possible rank, since the page's entity type is made before the standard is known; the controls are
 * made for the boxes of the standard cached for the parent page.
 */
public class DisplayModePaintHelper {

    /** Key of the box that shows only salary counts. */
    public static final String SHOW_SALARY_COUNT = "show_salary_count";

    private static final String ITEM_PREFIX = "item_";

    private static final String RANK_PREFIX = "rank_";

    private static final String STANDARD_ITEM = "hsbs_standarditem";

    private DisplayModePaintHelper() {
    }

    /**
     * The box of the switch "only salary counts" with its caption.
     */
    public static FieldAp getSalaryCountBoxEntity(String caption) {
        // Only the control's key and caption are set. Its property comes from
        // registerDynamicProps, for salary count tables only.
        FieldAp box = new FieldAp();
        box.setKey(SHOW_SALARY_COUNT);
        box.setName(new LocaleString(caption));
        box.setFireUpdEvt(true);
        return box;
    }

    /**
     * Adds the boxes of the parent page's standard to a panel.
     */
    public static void toLoadCustomControlMetas(LoadCustomControlMetasArgs args, String flexKey, boolean isRank,
        SalaryStandardTypeEnum typeEnum) {
        toLoadCustomControlMetas(args, flexKey, isRank, typeEnum, null);
    }

    /**
     * Adds the boxes of the parent page's standard, and an extra box, to a panel.
     */
    public static void toLoadCustomControlMetas(LoadCustomControlMetasArgs args, String flexKey, boolean isRank,
        SalaryStandardTypeEnum typeEnum, FieldAp extraBox) {
        // Without a FormShowParameter source or a cached standard, the panel gets no standard
        // boxes, only extraBox when one is given.
        SalaryStandardEntryData stdData = null;
        if (args.getSource() instanceof FormShowParameter) {
            stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter) args.getSource()).getParentPageId());
        }
        List<Map<String, Object>> items = new ArrayList<>(16);
        // The LinkedHashMap keeps boxes in the standard's rank or item order.
        for (Map.Entry<String, String> box : boxes(stdData, isRank, typeEnum).entrySet()) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(box.getKey());
            fieldAp.setName(new LocaleString(box.getValue()));
            fieldAp.setFireUpdEvt(true);
            items.add(fieldAp.createControl());
        }
        if (extraBox != null) {
            items.add(extraBox.createControl());
        }
        // The panel is passed as a map with its key under "id" and its controls under "items".
        Map<String, Object> panel = new HashMap<>(2);
        panel.put("id", flexKey);
        panel.put("items", items);
        args.getItems().add(panel);
    }

    /**
     * The boxes of a standard by key, with their captions.
     */
    private static Map<String, String> boxes(SalaryStandardEntryData stdData, boolean isRank,
        SalaryStandardTypeEnum typeEnum) {
        Map<String, String> boxes = new LinkedHashMap<>(16);
        if (stdData == null) {
            return boxes;
        }
        if (isRank) {
            // Each standard rank has its own box. All special ranks share one box under the
            // SPECIAL identity, and only in a broadband table.
            for (SalaryRankEntity rank : GradeRankHelper.fetchStandardRank(stdData.getRankEntities())) {
                boxes.put(RANK_PREFIX + rank.getRankIdentity(), rank.getRankName());
            }
            if (typeEnum == SalaryStandardTypeEnum.BROADBAND) {
                boxes.put(RANK_PREFIX + SalaryRankLabelEnum.SPECIAL.getIdentity(),
                    SalaryRankLabelEnum.SPECIAL.getI18nName().loadKDString());
            }
        } else {
            for (SalaryStdItemEntity item : stdData.getItemEntities()) {
                boxes.put(ITEM_PREFIX + item.getItemIdentity(), item.getItemName());
            }
        }
        return boxes;
    }

    /**
     * Registers the boolean properties of the boxes: every possible rank (and the special ranks of a
     * broadband table), or every standard item and the summary item (and, for a salary count table,
     * the box of salary counts).
     */
    public static void registerDynamicProps(MainEntityType entityType, boolean isRank, SalaryStandardTypeEnum typeEnum) {
        // The entity type is built before the standard is known, so every key a box could use is
        // registered.
        List<String> keys = new ArrayList<>(64);
        if (isRank) {
            // Rank boxes cover identities 1 to max only; max comes from
            // SalaryStandardImportHelper.getMaxRow.
            int max = SalaryStandardImportHelper.getMaxRow("formnumber1");
            for (int i = 1; i <= max; i++) {
                keys.add(RANK_PREFIX + i);
            }
            if (typeEnum == SalaryStandardTypeEnum.BROADBAND) {
                keys.add(RANK_PREFIX + SalaryRankLabelEnum.SPECIAL.getIdentity());
            }
        } else {
            // There is one box per standard item in the system, keyed by its id. Standard items
            // without their own identity use this id, as dynamicObjToSalaryStdItemEntity shows.
            for (DynamicObject item : QueryServiceHelper.query(STANDARD_ITEM, "id", new QFilter[0])) {
                keys.add(ITEM_PREFIX + item.getLong("id"));
            }
            keys.add(ITEM_PREFIX + SalaryStandardPageInteractionHelper.SUMMARY_ITEM_IDENTITY);
            if (typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
                keys.add(SHOW_SALARY_COUNT);
            }
        }
        for (String key : keys) {
            // Keys already on the type are skipped. The values live only on the page and are not
            // stored.
            if (entityType.getProperty(key) == null) {
                BooleanProp prop = new BooleanProp(key);
                prop.setDbIgnore(true);
                entityType.registerSimpleProperty(prop);
            }
        }
    }

    /**
     * The edit of a box.
     */
    public static void createCheckBoxControl(OnGetControlArgs args, String key, IFormView view) {
        FieldEdit edit = new FieldEdit(key);
        edit.setFieldKey(key);
        edit.setView(view);
        args.setControl(edit);
    }

    /**
     * Shows a rank panel only for a standard with ranks (a broadband table or one using ranks); an
     * item panel always shows.
     */
    public static void toBindData(IFormView view, String flexKey, boolean isRank, SalaryStandardTypeEnum typeEnum) {
        // An item panel is always shown.
        if (!isRank) {
            view.setVisible(Boolean.TRUE, flexKey);
            return;
        }
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(view.getFormShowParameter().getParentPageId());
        // A broadband table shows its rank panel even when no standard is cached.
        boolean hasRanks = typeEnum == SalaryStandardTypeEnum.BROADBAND
            || (stdData != null && stdData.getStdBaseEntity().isUseSalaryRank());
        view.setVisible(hasRanks, flexKey);
    }

    /**
     * A new data object of the page with all registered boxes on.
     */
    public static void toCreateNewData(BizDataEventArgs args, IDataModel model, SalaryStandardTypeEnum typeEnum) {
        args.setDataEntity(newDataWithBoxes(model));
    }

    /**
     * A new data object of the page with all registered boxes on.
     */
    public static void toCreateNewData(BizDataEventArgs args, IDataModel model, boolean isRank,
        SalaryStandardTypeEnum typeEnum) {
        args.setDataEntity(newDataWithBoxes(model));
    }

    /**
     * Every item and rank box starts on, matching the default CODE_ON in
     * fetchEntityFromModelWithEntryName. show_salary_count has neither prefix and keeps its
     * default.
     */
    private static DynamicObject newDataWithBoxes(IDataModel model) {
        DynamicObject data = new DynamicObject(model.getDataEntityType());
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof BooleanProp && (name.startsWith(ITEM_PREFIX) || name.startsWith(RANK_PREFIX))) {
                data.set(name, Boolean.TRUE);
            }
        }
        return data;
    }

    /**
     * Takes into the display settings the boxes the user set on the other display page of the same
     * standard (the design step's settings page, or the contrast query page when isFourth is false):
     * each box found on that page's model gives its value.
     */
    public static void trySetFromSecondOrFourthModel(IFormView view, DisplayParamNew displayParam, String parentPageId,
        SalaryStandardEntryData stdData, boolean isFourth) {
        if (displayParam == null || parentPageId == null) {
            return;
        }
        // isFourth true reads from the second page, false reads from the fourth.
        String otherPageId = isFourth ? SalaryStandardCacheHelper.getSecondPageId(parentPageId)
            : SalaryStandardCacheHelper.getFourthPageId(parentPageId);
        // When the other page is this very page, there is nothing to take over.
        if (otherPageId == null || otherPageId.equals(view.getPageId())) {
            return;
        }
        IFormView other = view.getView(otherPageId);
        // A page that is not open or not loaded leaves the settings as they are.
        if (other == null || other.getModel() == null || !other.getModel().isDataLoaded()) {
            return;
        }
        IDataModel otherModel = other.getModel();
        // Only ids already in displayParam are updated; boxes on the other page for other ids are
        // ignored. The loop runs over a copy of the keys while values are set.
        for (Long itemId : new ArrayList<>(displayParam.getItemLevelParam().keySet())) {
            Integer code = boxCode(otherModel, ITEM_PREFIX + itemId);
            if (code != null) {
                displayParam.setItemLevelValueById(itemId, code);
            }
        }
        for (Long rankId : new ArrayList<>(displayParam.getRankLevelParam().keySet())) {
            Integer code = boxCode(otherModel, RANK_PREFIX + rankId);
            if (code != null) {
                displayParam.setRankLevelValueById(rankId, code);
            }
        }
        Integer onlyCount = boxCode(otherModel, SHOW_SALARY_COUNT);
        // The only-count switch is taken over only while it applies here (code 0 or 1). Codes -1
        // and 2 are kept.
        if (onlyCount != null && DisplayParamHelper.checkVisibleByCode(displayParam.getDisplayOnlySalaryCount())) {
            displayParam.setDisplayOnlySalaryCount(onlyCount);
        }
    }

    private static Integer boxCode(IDataModel model, String key) {
        // A key with no property on that model gives null, so the setting stays unchanged.
        if (model.getProperty(key) == null) {
            return null;
        }
        Object value = model.getValue(key);
        // The value is read from its text: "true" (any case) gives 1, anything else 0.
        return value == null ? null : DisplayParamHelper.displayParamBooleanValueToInt(Boolean.valueOf(value.toString()));
    }
}
