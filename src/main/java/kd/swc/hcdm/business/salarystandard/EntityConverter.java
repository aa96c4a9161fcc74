/*
 * Reads a stored salary standard and its entry collections into the entity objects that pages work
 * on, and builds the inputs of the name designer and the grade/rank range form.
 * fetchEntityFromModelWithEntryName drives the read: it builds the header first, then calls one
 * reader per requested entry, and fills display defaults last from the items and ranks already on
 * the result. Each collection reader returns an empty list for a null collection and puts the
 * row's 1-based position in place of a stored index of 0. Most readers then sort by index. The
 * small helpers refId, refObject and decimalOrNull read fields that may hold a loaded object, a
 * raw number, text or nothing.
 */
package kd.swc.hcdm.business.salarystandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.CalculationMethodEnum;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankSeqMapEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.sdk.swc.hcdm.common.stdtab.StdCurrencyEntity;
import kd.swc.hcdm.business.enums.SalaryStandardPreDataPolicyType;
import kd.swc.hcdm.business.enums.StdDimensionsType;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntityVO;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardPreDataParam;
import kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound;

/**
 * Converts a salary standard (hcdm_salarystandard, or its history copy with the same fields) between
 * its stored form and the entities the pages work on. The field names of the standard and its entries
 * are kept here:
 * <ul>
 * <li>header: type, calcmethod, country, createorg, currency, amtprecision, isusesalaryrank,
 * isusesalarycount, salarycountamount, graderankseqmap;</li>
 * <li>salarystditem: salaryitem, itemidentity, itemlabel, itemindex, itemisusesalaryrank,
 * itemisusesalarycount, itemstddatastr;</li>
 * <li>salarygrade: gradeidentity, gradename, gradeindex;</li>
 * <li>salaryrank: rankidentity, rankname, rankindex, ranklabel, rankisuserset, rankissyspreset;</li>
 * <li>salarystddata_a: dataitem, datagrade, datarank, datacount, datamin, datamiddle, datamax;</li>
 * <li>appliedrange: rangeid, rangeentity, rangevalue (ids joined by commas);</li>
 * <li>contrastps: contrastprop, contrastpsindex;</li>
 * <li>contrastsumdata: sumrowindex, graderankrange, contrastdata (JSON of property id to value ids);</li>
 * <li>displayset: displayproperty, displaypropertyvalue, displayscene.</li>
 * </ul>
 */
public class EntityConverter {

    public static final String ENTRY_ITEM = "salarystditem";
    public static final String ENTRY_GRADE = "salarygrade";
    public static final String ENTRY_RANK = "salaryrank";
    public static final String ENTRY_STD_DATA = "salarystddata_a";
    public static final String ENTRY_APPLIED_RANGE = "appliedrange";
    public static final String ENTRY_CONTRAST_PROP = "contrastps";
    public static final String ENTRY_CONTRAST_DATA = "contrastsumdata";
    public static final String ENTRY_DISPLAY = "displayset";

    public static final String ITEM_SALARYITEM = "salaryitem";
    public static final String ITEM_IDENTITY = "itemidentity";
    public static final String ITEM_LABEL = "itemlabel";
    public static final String ITEM_INDEX = "itemindex";
    public static final String ITEM_USE_RANK = "itemisusesalaryrank";
    public static final String ITEM_USE_COUNT = "itemisusesalarycount";
    public static final String ITEM_DATA_STR = "itemstddatastr";

    public static final String GRADE_IDENTITY = "gradeidentity";
    public static final String GRADE_NAME = "gradename";
    public static final String GRADE_INDEX = "gradeindex";

    public static final String RANK_IDENTITY = "rankidentity";
    public static final String RANK_NAME = "rankname";
    public static final String RANK_INDEX = "rankindex";
    public static final String RANK_LABEL = "ranklabel";
    public static final String RANK_USER_SET = "rankisuserset";
    public static final String RANK_SYS_PRESET = "rankissyspreset";

    public static final String DATA_ITEM = "dataitem";
    public static final String DATA_GRADE = "datagrade";
    public static final String DATA_RANK = "datarank";
    public static final String DATA_COUNT = "datacount";
    public static final String DATA_MIN = "datamin";
    public static final String DATA_MIDDLE = "datamiddle";
    public static final String DATA_MAX = "datamax";

    public static final String RANGE_ID = "rangeid";
    public static final String RANGE_ENTITY = "rangeentity";
    public static final String RANGE_VALUE = "rangevalue";

    public static final String CONTRAST_PROP = "contrastprop";
    public static final String CONTRAST_PROP_INDEX = "contrastpsindex";

    public static final String SUM_ROW_INDEX = "sumrowindex";
    public static final String GRADE_RANK_RANGE = "graderankrange";
    public static final String CONTRAST_DATA = "contrastdata";

    public static final String DISPLAY_PROPERTY = "displayproperty";
    public static final String DISPLAY_PROPERTY_VALUE = "displaypropertyvalue";
    public static final String DISPLAY_SCENE = "displayscene";

    /**
     * Used by fetchEntityFromModel; the order here does not matter, because the requested names
     * are collected into a set before use.
     */
    private static final String[] ALL_ENTRIES = {ENTRY_ITEM, ENTRY_GRADE, ENTRY_RANK, ENTRY_STD_DATA,
        ENTRY_APPLIED_RANGE, ENTRY_CONTRAST_PROP, ENTRY_CONTRAST_DATA, ENTRY_DISPLAY};

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String RES = "swc-hcdm-business";

    private EntityConverter() {
    }

    /**
     * The whole standard with all its entries.
     */
    public static SalaryStandardEntryData fetchEntityFromModel(DynamicObject dataEntity) {
        return fetchEntityFromModelWithEntryName(dataEntity, ALL_ENTRIES);
    }

    /**
     * The header of the standard and only the named entries; the other lists stay empty. Contrast
     * rows need the contrast properties, so they are read along with contrastsumdata.
     */
    public static SalaryStandardEntryData fetchEntityFromModelWithEntryName(DynamicObject dataEntity,
        String... entryNames) {
        SalaryStandardEntryData data = new SalaryStandardEntryData();
        SalaryStandardBaseEntity base = dynamicObjToSalaryStdEntity(dataEntity);
        data.setStdBaseEntity(base);
        // Read once and stamped as the standard id on every item, grade, rank, cell and range
        // built below.
        long stdId = dataEntity.getLong("id");
        // A set, so duplicate or reordered names give the same result, and a name that matches no
        // entry is ignored.
        Set<String> names = new HashSet<>(Arrays.asList(entryNames));
        if (names.contains(ENTRY_ITEM)) {
            data.setItemEntities(dynamicObjToSalaryStdItemEntity(dataEntity.getDynamicObjectCollection(ENTRY_ITEM), stdId));
        }
        if (names.contains(ENTRY_GRADE)) {
            data.setGradeEntities(dynamicObjToSalaryGradeEntity(dataEntity.getDynamicObjectCollection(ENTRY_GRADE), stdId));
        }
        if (names.contains(ENTRY_RANK)) {
            data.setRankEntities(dynamicObjToSalaryRankEntity(dataEntity.getDynamicObjectCollection(ENTRY_RANK), stdId,
                base.getType()));
        }
        if (names.contains(ENTRY_STD_DATA)) {
            data.setStdDataEntities(dynamicObjToSalaryStdDataEntity(dataEntity.getDynamicObjectCollection(ENTRY_STD_DATA),
                stdId));
        }
        if (names.contains(ENTRY_APPLIED_RANGE)) {
            data.setAppliedRangeEntities(dynamicObjToAppliedRangeEntity(
                dataEntity.getDynamicObjectCollection(ENTRY_APPLIED_RANGE), stdId));
        }
        // Each contrast row keeps a reference to the property list, so the properties are read
        // whenever either contrast entry is requested.
        if (names.contains(ENTRY_CONTRAST_PROP) || names.contains(ENTRY_CONTRAST_DATA)) {
            List<ContrastPropEntity> props = dynamicObjToContrastPropEntity(
                dataEntity.getDynamicObjectCollection(ENTRY_CONTRAST_PROP));
            data.setContrastPropEntities(props);
            if (names.contains(ENTRY_CONTRAST_DATA)) {
                data.setContrastRowEntities(entryToContrastRowDataEntity(
                    dataEntity.getDynamicObjectCollection(ENTRY_CONTRAST_DATA), props));
            }
        }
        if (names.contains(ENTRY_DISPLAY)) {
            data.buildDisplayParamProp(dynamicObjToDisplayParamPropEntity(dataEntity.getDynamicObjectCollection(ENTRY_DISPLAY)));
            // every item and rank has its switch, on unless a stored row says otherwise
            DisplayParamNew param = data.getDisplayParam();
            // The defaults come from the item and rank lists already on data, so they cover only
            // entries read in this same call. putIfAbsent keeps a stored code. For example, a
            // stored row giving item 101 the code 0 stays 0, while item 102 with no row gets 1.
            for (SalaryStdItemEntity item : data.getItemEntities()) {
                param.getItemLevelParam().putIfAbsent(item.getItemIdentity(), DisplayParamHelper.CODE_ON);
            }
            // Only the ranks that GradeRankHelper.fetchStandardRank returns get a default here.
            // The special rank is handled just below.
            for (SalaryRankEntity rank : GradeRankHelper.fetchStandardRank(data.getRankEntities())) {
                param.getRankLevelParam().putIfAbsent(rank.getRankIdentity(), DisplayParamHelper.CODE_ON);
            }
            // A broadband table that has any ranks also gets a switch for the special rank
            // identity, on unless a stored row says otherwise.
            if (base.getType() == SalaryStandardTypeEnum.BROADBAND && !data.getRankEntities().isEmpty()) {
                param.getRankLevelParam().putIfAbsent(SalaryRankLabelEnum.SPECIAL.getIdentity(), DisplayParamHelper.CODE_ON);
            }
        }
        return data;
    }

    /**
     * The header of the standard. The amount precision is the one set on the standard (amtprecision),
     * else the currency's.
     */
    public static SalaryStandardBaseEntity dynamicObjToSalaryStdEntity(DynamicObject dataEntity) {
        SalaryStandardBaseEntity base = new SalaryStandardBaseEntity();
        base.setId(dataEntity.getLong("id"));
        base.setNumber(dataEntity.getString("number"));
        base.setName(dataEntity.getString("name"));
        // Type and calculation method are stored as codes and mapped to their enums here.
        base.setType(SalaryStandardTypeEnum.getFromCode(dataEntity.getString("type")));
        base.setCalcMethod(CalculationMethodEnum.getFromCode(dataEntity.getString("calcmethod")));
        // refId accepts either a loaded reference object or a raw id, and gives 0 when the field
        // is empty.
        base.setCountryId(refId(dataEntity, "country"));
        base.setCreateOrgId(refId(dataEntity, "createorg"));
        // A currency entity is always set, even when the standard has no currency; its name then
        // stays null, so generateMoneyaryUnitStr returns an empty string for it.
        StdCurrencyEntity currency = new StdCurrencyEntity();
        DynamicObject currencyObj = refObject(dataEntity, "currency");
        if (currencyObj != null) {
            currency.setId(currencyObj.getLong("id"));
            currency.setNumber(currencyObj.getString("number"));
            currency.setName(currencyObj.getString("name"));
            currency.setSign(currencyObj.getString("sign"));
            // The currency's own precision is set first, so that the standard's precision read
            // below can override it.
            if (currencyObj.get("amtprecision") != null) {
                currency.setAmtPrecision(currencyObj.getInt("amtprecision"));
            }
        }
        // For example, a currency precision of 2 with a standard precision whose scale is 4 gives
        // 4. If the standard has no precision reference, or its scale is null, the currency's 2
        // stays.
        DynamicObject precisionObj = refObject(dataEntity, "amtprecision");
        if (precisionObj != null && precisionObj.get("scale") != null) {
            currency.setAmtPrecision(precisionObj.getInt("scale"));
        }
        base.setCurrencyEntity(currency);
        // The flags are held as 1 and 0, not as booleans.
        base.setIsUseSalaryRank(dataEntity.getBoolean("isusesalaryrank") ? 1 : 0);
        base.setIsUseSalaryCount(dataEntity.getBoolean("isusesalarycount") ? 1 : 0);
        base.setSalaryCountAmount(decimalOrNull(dataEntity, "salarycountamount"));
        base.setGradeRankSeqMapEntity(new GradeRankSeqMapEntity(dataEntity.getString("graderankseqmap")));
        return base;
    }

    /**
     * The items of the standard, by item index.
     */
    public static List<SalaryStdItemEntity> dynamicObjToSalaryStdItemEntity(DynamicObjectCollection coll, long stdId) {
        List<SalaryStdItemEntity> items = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return items;
        }
        int seq = 0;
        for (DynamicObject row : coll) {
            // seq is the 1-based row position. It is the fallback index when a row stores 0; for
            // example, the third row with itemindex 0 gets index 3.
            seq++;
            SalaryStdItemEntity item = new SalaryStdItemEntity();
            item.setId(row.getLong("id"));
            item.setStandardId(stdId);
            DynamicObject salaryItem = refObject(row, ITEM_SALARYITEM);
            long identity = row.getLong(ITEM_IDENTITY);
            // An item without a stored identity takes the id of its salary item. It stays 0 when
            // neither is set.
            if (identity == 0 && salaryItem != null) {
                identity = salaryItem.getLong("id");
            }
            item.setItemIdentity(identity);
            if (salaryItem != null) {
                item.setItemName(salaryItem.getString("name"));
                item.setItemNumber(salaryItem.getString("number"));
                item.setAreaType(salaryItem.getString("areatype"));
            }
            SalaryItemLabelEnum label = SalaryItemLabelEnum.getFromName(row.getString(ITEM_LABEL));
            // A missing or unknown label is treated as a standard item.
            item.setItemLabel(label == null ? SalaryItemLabelEnum.STANDARD : label);
            // The check uses the stored label. A summary row whose name did not come from a salary
            // item gets the localized name of the SUMMARY label.
            if (item.getItemName() == null && label == SalaryItemLabelEnum.SUMMARY) {
                item.setItemName(SalaryItemLabelEnum.SUMMARY.getI18nName().loadKDString());
            }
            int index = row.getInt(ITEM_INDEX);
            item.setItemIndex(index == 0 ? seq : index);
            item.setItemIsUseSalaryRank(row.getBoolean(ITEM_USE_RANK) ? 1 : 0);
            item.setItemIsUseSalaryCount(row.getBoolean(ITEM_USE_COUNT) ? 1 : 0);
            item.setStdDataStr(row.getString(ITEM_DATA_STR));
            items.add(item);
        }
        // List.sort is stable, so items with equal indexes, such as a position fallback equal to a
        // stored index, keep their stored row order.
        items.sort(Comparator.comparingInt(SalaryStdItemEntity::getItemIndex));
        return items;
    }

    /**
     * The grades of the standard, by grade index.
     */
    public static List<SalaryGradeEntity> dynamicObjToSalaryGradeEntity(DynamicObjectCollection coll, long stdId) {
        List<SalaryGradeEntity> grades = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return grades;
        }
        int seq = 0;
        for (DynamicObject row : coll) {
            seq++;
            int index = row.getInt(GRADE_INDEX);
            // A grade index of 0 falls back to the row position, as for items.
            SalaryGradeEntity grade = new SalaryGradeEntity(stdId, row.getLong(GRADE_IDENTITY),
                row.getString(GRADE_NAME), index == 0 ? seq : index);
            grade.setId(row.getLong("id"));
            grades.add(grade);
        }
        // Stable sort by grade index; ties keep row order.
        grades.sort(Comparator.comparingInt(SalaryGradeEntity::getGradeIndex));
        return grades;
    }

    /**
     * All ranks of the standard, standard ranks by rank index first, then the special ranks. A row
     * without label is a special rank when its identity is negative, else a standard rank.
     */
    public static List<SalaryRankEntity> dynamicObjToSalaryRankEntity(DynamicObjectCollection coll, long stdId,
        SalaryStandardTypeEnum typeEnum) {
        return dynamicObjToSalaryRankEntity(coll, stdId, typeEnum, false);
    }

    /**
     * The ranks of the standard; with onlyStandard only the standard ranks.
     */
    public static List<SalaryRankEntity> dynamicObjToSalaryRankEntity(DynamicObjectCollection coll, long stdId,
        SalaryStandardTypeEnum typeEnum, boolean onlyStandard) {
        List<SalaryRankEntity> ranks = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return ranks;
        }
        int seq = 0;
        for (DynamicObject row : coll) {
            seq++;
            SalaryRankEntity rank = new SalaryRankEntity();
            rank.setId(row.getLong("id"));
            rank.setStandardId(stdId);
            rank.setRankIdentity(row.getLong(RANK_IDENTITY));
            rank.setRankName(row.getString(RANK_NAME));
            int index = row.getInt(RANK_INDEX);
            rank.setRankIndex(index == 0 ? seq : index);
            // An unlabelled row is classed by the sign of its identity. For example, identity -1
            // becomes SPECIAL, while 5 or 0 becomes STANDARD.
            SalaryRankLabelEnum label = SalaryRankLabelEnum.getFromName(row.getString(RANK_LABEL));
            if (label == null) {
                label = rank.getRankIdentity() < 0 ? SalaryRankLabelEnum.SPECIAL : SalaryRankLabelEnum.STANDARD;
            }
            rank.setRankLabel(label);
            rank.setRankIsUserSet(row.getBoolean(RANK_USER_SET) ? 1 : 0);
            rank.setRankIsSysPreSet(row.getBoolean(RANK_SYS_PRESET) ? 1 : 0);
            // The filter runs after seq has advanced, so a skipped special row still uses up a
            // position. Fallback indexes of the standard ranks therefore match their stored row
            // positions.
            if (onlyStandard && label != SalaryRankLabelEnum.STANDARD) {
                continue;
            }
            ranks.add(rank);
        }
        // Standard ranks sort before all other labels, and each group sorts by index. For example,
        // special index 1, standard index 2 and standard index 1 come out as standard 1, standard
        // 2, special 1.
        ranks.sort(Comparator.comparing((SalaryRankEntity r) -> r.getRankLabel() == SalaryRankLabelEnum.STANDARD ? 0 : 1)
            .thenComparingInt(SalaryRankEntity::getRankIndex));
        return ranks;
    }

    /**
     * The amount cells of the standard.
     */
    public static List<SalaryStdDataEntity> dynamicObjToSalaryStdDataEntity(DynamicObjectCollection coll, long stdId) {
        List<SalaryStdDataEntity> cells = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return cells;
        }
        for (DynamicObject row : coll) {
            // Each cell is keyed by item, grade and rank ids. decimalOrNull leaves empty amounts
            // as null rather than zero, so blank cells stay distinguishable from 0.
            cells.add(new SalaryStdDataEntity(stdId, row.getLong(DATA_ITEM), row.getLong(DATA_GRADE), row.getLong(DATA_RANK),
                decimalOrNull(row, DATA_COUNT), decimalOrNull(row, DATA_MIN), decimalOrNull(row, DATA_MIDDLE),
                decimalOrNull(row, DATA_MAX)));
        }
        return cells;
    }

    /**
     * The applied ranges of the standard that hold values.
     */
    public static List<AppliedRangeEntity> dynamicObjToAppliedRangeEntity(DynamicObjectCollection coll, long stdId) {
        return dynamicObjToAppliedRangeEntity(coll, stdId, false);
    }

    /**
     * The applied ranges of the standard; with keepEmpty also the rows that hold no values.
     */
    public static List<AppliedRangeEntity> dynamicObjToAppliedRangeEntity(DynamicObjectCollection coll, long stdId,
        boolean keepEmpty) {
        List<AppliedRangeEntity> ranges = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return ranges;
        }
        for (DynamicObject row : coll) {
            AppliedRangeEntity range = new AppliedRangeEntity();
            range.setId(row.getLong("id"));
            range.setStandardId(stdId);
            range.setRangeId(row.getString(RANGE_ID));
            range.setEntityNumber(row.getString(RANGE_ENTITY));
            // parseIds throws NumberFormatException when a stored value holds a token that is not
            // a number.
            range.setValueIds(parseIds(row.getString(RANGE_VALUE)));
            // A row whose value text gives no ids is dropped unless keepEmpty is set.
            if (keepEmpty || !range.getValueIds().isEmpty()) {
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * The contrast properties of the standard in column order, each with its configuration.
     */
    public static List<ContrastPropEntity> dynamicObjToContrastPropEntity(DynamicObjectCollection coll) {
        List<ContrastPropEntity> props = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return props;
        }
        int seq = 0;
        for (DynamicObject row : coll) {
            seq++;
            // Rows with no property reference are skipped, but seq has already advanced, so later
            // fallback indexes still follow the stored row positions.
            long configId = refId(row, CONTRAST_PROP);
            if (configId == 0) {
                continue;
            }
            ContrastPropEntity prop = new ContrastPropEntity();
            prop.setId(row.getLong("id"));
            // This reader has no standard id parameter, so the id is taken from the row's parent
            // object. It stays unset when the parent is not a DynamicObject.
            Object parent = row.getParent();
            if (parent instanceof DynamicObject) {
                prop.setStandardId(((DynamicObject) parent).getLong("id"));
            }
            prop.setPropConfigId(configId);
            int index = row.getInt(CONTRAST_PROP_INDEX);
            prop.setIndex(index == 0 ? seq : index);
            props.add(prop);
        }
        // Configurations are attached after sorting. Attaching changes only the entities, not
        // their order.
        props.sort(Comparator.comparingInt(ContrastPropEntity::getIndex));
        attachPropConfig(props);
        return props;
    }

    /**
     * Gives each contrast property its configuration from the configuration cache.
     */
    public static void attachPropConfig(List<ContrastPropEntity> props) {
        if (props == null || props.isEmpty()) {
            return;
        }
        // Each property is looked up in the shared configuration map by its configuration id. A
        // property whose id is missing, or maps to something other than a
        // ContrastPropConfigEntity, keeps no configuration.
        Map<?, ?> configMap = ContrastConfigHelper.getAllContrastConfigMap();
        for (ContrastPropEntity prop : props) {
            Object config = configMap == null ? null : configMap.get(prop.getPropConfigId());
            if (config instanceof ContrastPropConfigEntity) {
                prop.setPropConfigEntity((ContrastPropConfigEntity) config);
            }
        }
    }

    /**
     * The contrast rows of the standard, each with the standard's properties and its values in
     * property order.
     */
    public static List<ContrastRowDataEntity> entryToContrastRowDataEntity(DynamicObjectCollection coll,
        List<ContrastPropEntity> props) {
        List<ContrastRowDataEntity> rows = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return rows;
        }
        for (DynamicObject row : coll) {
            ContrastRowDataEntity rowData = new ContrastRowDataEntity();
            rowData.setRowIndex(row.getInt(SUM_ROW_INDEX));
            // Every row gets the same list instance. A change to that list through one row is seen
            // by all rows and by the standard's property list.
            rowData.setProps(props);
            rowData.setStdContrastData(parseContrastData(row.getString(CONTRAST_DATA)));
            String range = row.getString(GRADE_RANK_RANGE);
            // A blank range is stored on the row as null, not as an empty string.
            rowData.setGradeRankRange(range == null || range.trim().isEmpty() ? null : range);
            rowData.setStdContrastArrValue(null);
            rowData.setStdContrastArrValue(rowData.getStdContrastArrValue());
            rows.add(rowData);
        }
        return rows;
    }

    /**
     * The property value map stored in a contrast row (JSON of property id to value ids).
     */
    public static Map<Long, List<Long>> parseContrastData(String json) {
        // An empty text gives an empty, modifiable map. LinkedHashMap keeps the key order of the
        // JSON, for example {"12":[3,4]} gives key 12 with values 3 and 4.
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>(16);
        }
        Map<Long, List<Long>> map = JSON.parseObject(json, new TypeReference<LinkedHashMap<Long, List<Long>>>() {
        });
        // The parser can return null (for the text null), and that is turned into an empty map
        // too.
        return map == null ? new LinkedHashMap<>(16) : map;
    }

    /**
     * The text stored for a property value map.
     */
    public static String contrastDataToString(Map<Long, List<Long>> values) {
        // The inverse of parseContrastData. A null or empty map is stored as an empty string,
        // which parseContrastData reads back as an empty map.
        return values == null || values.isEmpty() ? "" : JSON.toJSONString(values);
    }

    /**
     * The display settings rows of the standard.
     */
    public static List<DisplayParamPropEntity> dynamicObjToDisplayParamPropEntity(DynamicObjectCollection coll) {
        List<DisplayParamPropEntity> props = new ArrayList<>(coll == null ? 0 : coll.size());
        if (coll == null) {
            return props;
        }
        for (DynamicObject row : coll) {
            // One entity per row, holding the property name and its integer code as described in
            // DisplayParamHelper. Rows are kept in stored order, without sorting.
            props.add(new DisplayParamPropEntity(row.getString(DISPLAY_PROPERTY), row.getInt(DISPLAY_PROPERTY_VALUE)));
        }
        return props;
    }

    /**
     * The ranges chosen in the rows of the grade/rank range form (combo values are 0-based indexes
     * as text): each row gives the codes grade * carryBit + rank of its begin and end.
     */
    public static GradeRankValueOutbound dynamicObjToGradeRankValueOutbound(DynamicObjectCollection entryEntity,
        int rowIndex, int carryBit) {
        GradeRankValueOutbound bound = new GradeRankValueOutbound();
        bound.setRowIndex(rowIndex);
        bound.setCarryBit(carryBit);
        List<GradeRankValue> values = new ArrayList<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            // Each bound is coded as grade * carryBit + rank, using the 0-based combo indexes. For
            // example, with carryBit 100, grade 2 rank 3 gives 203.
            int begin = row.getInt("gradebegin") * carryBit + row.getInt("rankbegin");
            int end = row.getInt("gradeend") * carryBit + row.getInt("rankend");
            // With a carry of 1 or less the rank is ignored, and only the grade indexes are used.
            if (carryBit <= 1) {
                begin = row.getInt("gradebegin");
                end = row.getInt("gradeend");
            }
            // min and max make a row picked in reverse still give an ordered range. For example,
            // begin 203 and end 105 become 105..203.
            values.add(new GradeRankValue(Math.min(begin, end), Math.max(begin, end)));
        }
        bound.setValueList(values);
        return bound;
    }

    /**
     * What the name designer is opened with for the grades.
     */
    public static SalaryStandardEntryEntityVO getSalaryGradeFromEnt(DynamicObjectCollection gradeObjs) {
        SalaryStandardEntryEntityVO vo = new SalaryStandardEntryEntityVO();
        vo.setType(StdDimensionsType.GRADE);
        // The designer must keep at least one grade.
        vo.setMinCount(1);
        // Names are generated with policy NUMBER, an empty second argument and the text loaded
        // from key EntityConverter_0.
        vo.setPreDataPolicy(new SalaryStandardPreDataParam(SalaryStandardPreDataPolicyType.NUMBER, "",
            ResManager.loadKDString("等", "EntityConverter_0", RES)));
        List<SalaryStandardEntryEntity> rows = new ArrayList<>(gradeObjs.size());
        // The standard id is passed as 0 because the designer rows carry only identity, index and
        // name. Reusing the reader applies its index fallback and its sort.
        for (SalaryGradeEntity grade : dynamicObjToSalaryGradeEntity(gradeObjs, 0L)) {
            rows.add(newEntryEntity(grade.getGradeIdentity(), grade.getGradeIndex(), grade.getGradeName()));
        }
        vo.setSalaryStandardEntryEntities(rows);
        return vo;
    }

    /**
     * What the name designer is opened with for the standard ranks. A broadband table needs at least
     * two ranks (its first and last rank bound each grade).
     */
    public static SalaryStandardEntryEntityVO getSalaryRankFromEnt(DynamicObjectCollection rankObjs,
        SalaryStandardTypeEnum typeEnum) {
        SalaryStandardEntryEntityVO vo = new SalaryStandardEntryEntityVO();
        vo.setType(StdDimensionsType.RANK);
        // A broadband table needs at least two ranks; any other type needs at least one.
        vo.setMinCount(typeEnum == SalaryStandardTypeEnum.BROADBAND ? 2 : 1);
        vo.setPreDataPolicy(new SalaryStandardPreDataParam(SalaryStandardPreDataPolicyType.NUMBER, "",
            ResManager.loadKDString("档", "EntityConverter_1", RES)));
        List<SalaryStandardEntryEntity> rows = new ArrayList<>(rankObjs.size());
        // onlyStandard is true, so special ranks are never handed to the designer.
        for (SalaryRankEntity rank : dynamicObjToSalaryRankEntity(rankObjs, 0L, typeEnum, true)) {
            rows.add(newEntryEntity(rank.getRankIdentity(), rank.getRankIndex(), rank.getRankName()));
        }
        vo.setSalaryStandardEntryEntities(rows);
        return vo;
    }

    private static SalaryStandardEntryEntity newEntryEntity(Long id, int index, String name) {
        SalaryStandardEntryEntity entity = new SalaryStandardEntryEntity();
        // A null identity becomes 0.
        entity.setId(id == null ? 0L : id);
        entity.setIndex(index);
        entity.setDisplayName(name);
        return entity;
    }

    /**
     * The currency text of the standard shown with its amounts, e.g. "币别：人民币（¥）".
     */
    public static String generateMoneyaryUnitStr(SalaryStandardBaseEntity stdEntity) {
        // A missing standard, a missing currency or a currency without a name all give an empty
        // string.
        StdCurrencyEntity currency = stdEntity == null ? null : stdEntity.getCurrencyEntity();
        if (currency == null || currency.getName() == null) {
            return "";
        }
        String text = currency.getName();
        // The sign is added in full-width parentheses only when it is non-empty; otherwise the
        // name is shown alone inside the localized template.
        if (currency.getSign() != null && !currency.getSign().isEmpty()) {
            text = text + "（" + currency.getSign() + "）";
        }
        return String.format(ResManager.loadKDString("币别：%s", "EntityConverter_2", RES), text);
    }

    /**
     * 1 for true, 0 for false or null.
     */
    public static int getCodeFromBooleanField(Boolean value) {
        // The same 1/0 mapping as DisplayParamHelper.displayParamBooleanValueToInt.
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    /**
     * The ids held by a multi-select base data value.
     */
    public static List<Long> getPkIdFromMulBaseData(DynamicObjectCollection values) {
        if (values == null) {
            // Unlike the other readers, the null case returns an immutable list, so callers must
            // not add to it.
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(values.size());
        for (DynamicObject value : values) {
            // The id is looked for in fbasedataid_id, then fbasedataid, then id. A value giving 0
            // in all three is left out.
            long id = value.getLong("fbasedataid_id");
            if (id == 0) {
                id = value.getLong("fbasedataid");
            }
            if (id == 0) {
                id = value.getLong("id");
            }
            if (id != 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Ids joined by commas, as stored for applied ranges.
     */
    public static List<Long> parseIds(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        // Tokens are trimmed and empty tokens skipped; for example " 1, 2,,3 " gives 1, 2, 3. A
        // token that is not a number makes Long.valueOf throw NumberFormatException.
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf)
            .collect(Collectors.toList());
    }

    /**
     * Gives the id of a loaded reference object, the value of a raw number, and 0 for null or any
     * other type, such as text.
     */
    static long refId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    /**
     * Gives null unless the field holds a loaded object, so callers null-check instead of casting.
     */
    static DynamicObject refObject(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * A BigDecimal is returned as is. Any other value is parsed from its text, blank text gives
     * null, and text that is not a number makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    static BigDecimal decimalOrNull(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
