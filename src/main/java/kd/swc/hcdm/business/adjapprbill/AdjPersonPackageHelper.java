/*
 * Adds adjustment files to an approval bill as adjustment persons, with one detail row per wanted
 * salary item. setDecAdjApprEntryInfo loads the files and any persons the saved bill already has,
 * then creates or extends persons. It marks each new row with a temporary "__fileid" so the later
 * steps can find the row's file. Those steps run in a fixed order: matchStandards fills the
 * standard, grade, rank and amounts, setLastAdjustment copies the item's last adjustment into the
 * "pre" fields, and setAdjustment derives the change from both. Callers size file batches with
 * calBatchSize, split the built persons into save groups with intelligentBatchCalculator, and show
 * progress through showProgressForm.
 */
package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Puts adjustment files into an adjustment approval bill: builds the bill's adjustment persons (hcdm_adjapprperson)
 * from the files, one detail row per salary item of the bill that the file's salary structure holds, with the
 * standard matched on the bill's effective date, the standard's amounts and where the amount lies against the
 * standard (over-standard type), the last adjustment of the item; splits
 * the work into batches; and shows the progress of adding persons in the background.
 */
public class AdjPersonPackageHelper {

    /** The form showing the progress of adding persons. */
    private static final String PROGRESS_FORM = "hcdm_adjaddpersonprogress";

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String ADJ_APPR_PERSON = "hcdm_adjapprperson";

    /** Most detail rows (files × items) handled in one batch of files. */
    private static final int MAX_ROWS_PER_BATCH = 5000;

    /** Most files in one batch. */
    private static final int MAX_FILES_PER_BATCH = 500;

    /** Most detail rows saved together. */
    private static final int MAX_ROWS_PER_SAVE = 2000;

    /**
     * Key of itemMap whose item list, when present, replaces the bill's own salary items.
     */
    private static final String ITEM_CHANGE_KEY = "stdItemChange";

    private AdjPersonPackageHelper() {
    }

    /**
     * How many files one batch takes when each brings {@code itemCount} salary items: as many as keep the batch at
     * most 5000 detail rows, at most 500 and at least 1.
     */
    public static int calBatchSize(int itemCount) {
        // Each file counts as at least one row, so 0 items behave like 1. For 12 items, 5000 / 12
        // = 416, which is below 500, so 416 files; for 3 items, 1666 is capped at 500; for 6000
        // items, 0 is raised to 1.
        int rowsPerFile = Math.max(1, itemCount);
        return Math.max(1, Math.min(MAX_FILES_PER_BATCH, MAX_ROWS_PER_BATCH / rowsPerFile));
    }

    /**
     * The types the bill's model knows for building persons: "adjFilePropType" (the adjustment file),
     * "stdItemPropType" (the salary item) and "adjPersonType" (the adjustment person).
     */
    public static Map<String, Object> getBillType(IDataModel billModel) {
        Map<String, Object> types = new HashMap<>(4);
        // Only properties that are BasedataProp are recorded, so the first two keys can be absent;
        // the person type is always put.
        IDataEntityProperty fileProp = billModel.getProperty(DecAdjApprCreateGridHelper.buildKey("adjfile"));
        if (fileProp instanceof BasedataProp) {
            types.put("adjFilePropType", ((BasedataProp) fileProp).getComplexType());
        }
        IDataEntityProperty itemProp = billModel.getProperty(DecAdjApprCreateGridHelper.buildKey("standarditem"));
        if (itemProp instanceof BasedataProp) {
            types.put("stdItemPropType", ((BasedataProp) itemProp).getComplexType());
        }
        types.put("adjPersonType", EntityMetadataCache.getDataEntityType(ADJ_APPR_PERSON));
        return types;
    }

    /**
     * Splits adjustment persons into groups to be saved together, each holding at most 2000 detail rows (a person
     * with more rows forms a group of its own).
     */
    public static List<List<DynamicObject>> intelligentBatchCalculator(List<DynamicObject> adjPersons) {
        List<List<DynamicObject>> batches = new ArrayList<>(4);
        List<DynamicObject> current = new ArrayList<>(16);
        int rows = 0;
        for (DynamicObject person : adjPersons) {
            // A person without rows still counts as one row.
            int personRows = Math.max(1, person.getDynamicObjectCollection("entryentity").size());
            // A group closes only when it already holds someone and the next person would pass
            // 2000 rows. Persons with 1500, 800 and 300 rows give the groups [1500] and [800,
            // 300], and a single person with 2500 rows fills a group alone.
            if (!current.isEmpty() && rows + personRows > MAX_ROWS_PER_SAVE) {
                batches.add(current);
                current = new ArrayList<>(16);
                rows = 0;
            }
            current.add(person);
            rows += personRows;
        }
        if (!current.isEmpty()) {
            batches.add(current);
        }
        return batches;
    }

    /**
     * Opens the progress of adding persons; the custom data (task id, progress bean, flags) goes along as custom
     * parameters, the progress bean as JSON.
     */
    public static FormShowParameter showProgressForm(IFormView view, Map<String, Object> customData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("添加人员进度", "AdjPersonPackageHelper_0", "swc-hcdm-business"));
        // Every entry is passed on; only an AdjBillProgressBean value is turned into JSON text
        // first.
        for (Map.Entry<String, Object> entry : customData.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof AdjBillProgressBean) {
                value = SerializationUtils.toJsonString(value);
            }
            parameter.setCustomParam(entry.getKey(), value);
        }
        // The close callback is attached unless "isFromBgTask" holds the string "true"; no other
        // value suppresses it.
        if (!"true".equals(customData.get("isFromBgTask"))) {
            parameter.setCloseCallBack(new CloseCallBack("kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprovalDetailPlugin",
                "callbackid_close_adjpro"));
        }
        view.showForm(parameter);
        return parameter;
    }

    /**
     * The adjustment persons the files bring to the bill, with their detail rows.
     * <p>
     * The salary items are the bill's ("stditem"), or with "stdItemChange" in {@code itemMap} the items given there;
     * a file gets those its salary structure holds and its person on the bill does not have yet. A file already on
     * the bill adds its rows to its person there. Each file that gives a person is added to {@code fileBeans}.
     */
    public static List<DynamicObject> setDecAdjApprEntryInfo(List<Object> adjFileIds, List<FileBeanForAddPerson> fileBeans,
        DynamicObject bill, Map<String, Object> billTypeMap, Map<String, List<Long>> itemMap) {
        List<DynamicObject> persons = new ArrayList<>(adjFileIds.size());
        // The keys are Long ids even though the map is typed by Object, which is why the lookups
        // below go through toLong.
        Map<Object, DynamicObject> files = loadFiles(adjFileIds);
        if (files.isEmpty()) {
            return persons;
        }
        // An empty list under "stdItemChange" still replaces the bill's items, and so no rows are
        // added.
        Set<Long> wantedItems = itemMap != null && itemMap.get(ITEM_CHANGE_KEY) != null
            ? new LinkedHashSet<>(itemMap.get(ITEM_CHANGE_KEY)) : collectBillItems(bill);
        // This map is empty for an unsaved bill, so every file then gets a new person.
        Map<Long, DynamicObject> existingPersons = loadExistingPersons(bill, files.keySet());
        Map<Long, List<AddFileReturnData>> fileItems = new HashMap<>(files.size());
        // Groups the candidate items returned for the files by file id.
        for (AddFileReturnData data : DecAdjApprGridHelper.getAddAdjFileReturnData(files)) {
            fileItems.computeIfAbsent(data.getAdjFileId(), key -> new ArrayList<>(4)).add(data);
        }
        // Falls back to the person entity's own type when the caller's map lacks a
        // DynamicObjectType under "adjPersonType".
        DynamicObjectType personType = billTypeMap != null && billTypeMap.get("adjPersonType") instanceof DynamicObjectType
            ? (DynamicObjectType) billTypeMap.get("adjPersonType") : EntityMetadataCache.getDataEntityType(ADJ_APPR_PERSON);
        List<DynamicObject> newEntries = new ArrayList<>(16);
        // Follows the caller's order; ids that did not load are skipped.
        for (Object fileKey : adjFileIds) {
            DynamicObject file = files.get(toLong(fileKey));
            if (file == null) {
                continue;
            }
            long fileId = file.getLong("id");
            DynamicObject person = existingPersons.get(fileId);
            // Items the person already has on the bill are not added again.
            Set<Long> presentItems = new HashSet<>(8);
            if (person != null) {
                for (DynamicObject entry : person.getDynamicObjectCollection("entryentity")) {
                    presentItems.add(entry.getLong("standarditem.id"));
                }
            }
            List<AddFileReturnData> items = new ArrayList<>(4);
            for (AddFileReturnData data : fileItems.getOrDefault(fileId, new ArrayList<>(0))) {
                if (wantedItems.contains(data.getStandardItemId()) && !presentItems.contains(data.getStandardItemId())) {
                    items.add(data);
                }
            }
            // A file with nothing new gives neither a person nor a file bean.
            if (items.isEmpty()) {
                continue;
            }
            // An existing person gets the new rows appended and is returned just like a new one.
            if (person == null) {
                person = new DynamicObject(personType);
                initPerson(person, file, bill);
            }
            for (AddFileReturnData data : items) {
                DynamicObject entry = person.getDynamicObjectCollection("entryentity").addNew();
                initEntry(entry, data, bill);
                // Temporary link from row to file, read by matchStandards and setLastAdjustment
                // and removed before the method returns.
                entry.set("__fileid", fileId);
                newEntries.add(entry);
            }
            persons.add(person);
            fileBeans.add(new FileBeanForAddPerson(fileId, file.getString("number"), file.getString("person.name"),
                file.getString("employee.empnumber")));
        }
        // The order matters: setAdjustment needs the amount from matchStandards and the salary
        // before from setLastAdjustment.
        matchStandards(newEntries, bill);
        setLastAdjustment(newEntries, bill);
        setAdjustment(newEntries, bill);
        // Strips the temporary link so it does not stay in the returned rows.
        for (DynamicObject entry : newEntries) {
            entry.getValues().remove("__fileid");
        }
        return persons;
    }

    /**
     * Skips null and zero ids; a non-numeric text id throws from toLong.
     */
    private static Map<Object, DynamicObject> loadFiles(List<Object> adjFileIds) {
        Map<Object, DynamicObject> files = new LinkedHashMap<>(adjFileIds.size());
        List<Long> ids = new ArrayList<>(adjFileIds.size());
        for (Object id : adjFileIds) {
            Long fileId = toLong(id);
            if (fileId != null && fileId != 0L) {
                ids.add(fileId);
            }
        }
        if (ids.isEmpty()) {
            return files;
        }
        for (DynamicObject file : BusinessDataServiceHelper.load(ids.toArray(),
            EntityMetadataCache.getDataEntityType(ADJ_FILE))) {
            files.put(file.getLong("id"), file);
        }
        return files;
    }

    /**
     * Maps each file id to the bill's existing person for that file, queried by bill id and file
     * ids.
     */
    private static Map<Long, DynamicObject> loadExistingPersons(DynamicObject bill, Set<Object> fileIds) {
        Map<Long, DynamicObject> persons = new HashMap<>(fileIds.size());
        long billId = bill.getLong("id");
        // An unsaved bill (id 0) has no persons yet.
        if (billId == 0L) {
            return persons;
        }
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjApprBillId(billId);
        Set<Long> ids = new HashSet<>(fileIds.size());
        for (Object fileId : fileIds) {
            ids.add(toLong(fileId));
        }
        param.setAdjFileIds(ids);
        for (DynamicObject person : DecAdjApprGridHelper.getAdjApprPersonData(null, param)) {
            persons.put(person.getLong("adjfile.id"), person);
        }
        return persons;
    }

    private static Set<Long> collectBillItems(DynamicObject bill) {
        Set<Long> items = new LinkedHashSet<>(8);
        DynamicObjectCollection stdItems = bill.getDynamicObjectCollection("stditem");
        if (stdItems != null) {
            for (DynamicObject stdItem : stdItems) {
                long itemId = stdItem.getLong("fbasedataid.id");
                // Falls back to the raw "fbasedataid_id" value when the referenced item's id reads
                // 0.
                items.add(itemId != 0L ? itemId : stdItem.getLong("fbasedataid_id"));
            }
        }
        return items;
    }

    /**
     * The person's fields from its adjustment file.
     */
    private static void initPerson(DynamicObject person, DynamicObject file, DynamicObject bill) {
        // The person's fields come from the file: bill id, file and its version, employee and
        // person, organisation relation, structure and scheme; both statuses start at "0".
        person.set("adjapprbill", bill.getLong("id"));
        person.set("adjfile", file);
        person.set("adjfilevid", file.getLong("sourcevid"));
        person.set("employee", file.get("employee"));
        person.set("number", file.getString("employee.empnumber"));
        person.set("person", file.get("person"));
        person.set("name", file.getString("person.name"));
        person.set("depemp", file.get("depemp"));
        person.set("company", file.get("empposorgrel.company"));
        person.set("adminorg", file.get("empposorgrel.adminorg"));
        person.set("job", file.get("empposorgrel.job"));
        person.set("salarystructure", file.get("salaystructure"));
        person.set("stdscm", file.get("stdscm"));
        person.set("confirmstatus", "0");
        person.set("synstatus", "0");
        // The entry date and "realregulardate" are looked up for this one person, so each new
        // person makes two separate lookups.
        Set<Long> personIds = new HashSet<>(1);
        personIds.add(file.getLong("person.id"));
        DynamicObject entryDate = DecAdjApprGridHelper.getEntryDate(personIds).get(file.getLong("person.id"));
        if (entryDate != null) {
            person.set("entrydate", entryDate.getDate("startdate"));
        }
        DynamicObject regular = DecAdjApprGridHelper.getRealRegularDate(personIds).get(file.getLong("person.id"));
        if (regular != null) {
            person.set("realregulardate", regular.getDate("realregulardate"));
        }
    }

    /**
     * A new detail row for a salary item: the bill's effective date (to the end of time), calculation type,
     * currency and reason, and the scheme's excess control and matching.
     */
    private static void initEntry(DynamicObject entry, AddFileReturnData data, DynamicObject bill) {
        entry.set("standarditem", data.getStandardItemId());
        entry.set("salbsed", bill.getDate("effectivedate"));
        // Each row runs from the bill's effective date to SWCDateTimeUtils.getMaxBsled.
        entry.set("salbsled", SWCDateTimeUtils.getMaxBsled());
        // Only adjustment bills carry the bill's calculation type; decision rows leave it empty.
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill))) {
            entry.set("calctype", bill.getString("caltype"));
        }
        entry.set("currency", bill.get("currency"));
        entry.set("salaryadjrsn", bill.get("salaryadjrsn"));
        // These are the file's candidate values; matchStandards overwrites them for rows that
        // match a standard.
        entry.set("excesscontrol", data.getExcessControl());
        entry.set("ismatchgraderank", data.getisMatchGradeRank());
        entry.set("matchstrategy", data.getMatchStrategy());
    }

    /**
     * Matches the salary standard of each new row and fills what it gives: the standard, its frequency (and
     * currency when the row has none), the coefficient, the grade and rank range, the grade and rank, and the
     * standard's amounts for them.
     */
    private static void matchStandards(List<DynamicObject> entries, DynamicObject bill) {
        if (entries.isEmpty()) {
            return;
        }
        // One match request per new row, made from its file, its item and its start date.
        List<MatchStdTableWithAdjFileParam> params = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            param.setAdjFileId(entry.getLong("__fileid"));
            param.setStdItemId(entry.getLong("standarditem"));
            param.setBsed(entry.getDate("salbsed"));
            params.add(param);
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> results =
            DomainFactory.getInstance(AdjApprovalApplicationService.class).batchMatchStdTable(params);
        Set<Long> stdIds = new HashSet<>(8);
        // The results are nested by file id, then by item id; all matched standard versions are
        // collected so their currency and frequency load in one query.
        for (Map<Long, SalaryStdMatchResultNew> byItem : results.values()) {
            for (SalaryStdMatchResultNew result : byItem.values()) {
                if (result.getStdTableVid() != null) {
                    stdIds.add(result.getStdTableVid());
                }
            }
        }
        Map<Long, DynamicObject> standards = new HashMap<>(stdIds.size());
        if (!stdIds.isEmpty()) {
            for (DynamicObject std : BusinessDataServiceHelper.load("hcdm_salarystandard", "id,currency,frequency",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(stdIds))})) {
                standards.put(std.getLong("id"), std);
            }
        }
        List<StdAmountQueryParam> amountParams = new ArrayList<>(entries.size());
        // Rows sharing standard, item, grade and rank share one amount query; standard 100, item
        // 200, grade 300 and no rank give the key "100_200_300_0".
        Map<String, List<DynamicObject>> entryByUnion = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            Map<Long, SalaryStdMatchResultNew> byItem = results.get(entry.getLong("__fileid"));
            SalaryStdMatchResultNew result = byItem == null ? null : byItem.get(entry.getLong("standarditem"));
            // A row without a match keeps the values initEntry gave it.
            if (result == null || result.getStdTableVid() == null) {
                continue;
            }
            DynamicObject std = standards.get(result.getStdTableVid());
            entry.set("salarystd", result.getStdTableVid());
            if (std != null) {
                entry.set("frequency", std.get("frequency"));
                // The row's own currency, taken from the bill, wins; the standard's currency only
                // fills a gap.
                if (entry.get("currency") == null) {
                    entry.set("currency", std.get("currency"));
                }
            }
            if (result.getCoefficientVid() != null) {
                entry.set("coefficient", result.getCoefficientVid());
            }
            if (result.getRangeData() != null && !result.getRangeData().isEmpty()) {
                entry.set("salargrel", JSON.toJSONString(result.getRangeData()));
            }
            entry.set("ismatchgraderank", result.getIsMatchGradeRank());
            entry.set("matchstrategy", result.getMatchStrategy());
            entry.set("excesscontrol", result.getExcessControl());
            // Grade, rank and amounts are sought only when grade-rank matching is "1" and a grade
            // was found; a missing rank becomes 0 in both the key and the query.
            if ("1".equals(result.getIsMatchGradeRank()) && result.getGradeId() != null) {
                entry.set("grade", result.getGradeId());
                entry.set("rank", result.getRankId());
                long rankId = result.getRankId() == null ? 0L : result.getRankId();
                String unionId = result.getStdTableVid() + "_" + entry.getLong("standarditem") + "_"
                    + result.getGradeId() + "_" + rankId;
                List<DynamicObject> sameUnion = entryByUnion.get(unionId);
                if (sameUnion == null) {
                    sameUnion = new ArrayList<>(4);
                    entryByUnion.put(unionId, sameUnion);
                    StdAmountQueryParam amountParam = new StdAmountQueryParam();
                    amountParam.setStdTabId(result.getStdTableVid());
                    amountParam.setItemId(entry.getLong("standarditem"));
                    amountParam.setGradeId(result.getGradeId());
                    amountParam.setRankId(rankId);
                    amountParam.setUnionId(unionId);
                    amountParams.add(amountParam);
                }
                sameUnion.add(entry);
            }
        }
        // With no grade-rank rows there are no amounts and no over-standard types to set.
        if (amountParams.isEmpty()) {
            return;
        }
        List<StdAmountAndSalaryCountQueryResult> amounts =
            DomainFactory.getInstance(SalaryStdApplicationService.class).queryAmountAndSalaryCount(amountParams);
        // One exchange-rate manager serves all rows of this call.
        BillExRateManager rateManager = new BillExRateManager();
        List<StdOverStandardQueryParam> overParams = new ArrayList<>(entries.size());
        List<DynamicObject> overEntries = new ArrayList<>(entries.size());
        boolean decision = AdjAttributionType.DECATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill));
        for (StdAmountAndSalaryCountQueryResult amount : amounts) {
            List<DynamicObject> sameUnion = entryByUnion.get(amount.getUnionId());
            // Results for unknown keys, or without an amount, are skipped, which leaves those
            // rows' amounts empty.
            if (sameUnion == null || amount.getAmount() == null) {
                continue;
            }
            for (DynamicObject entry : sameUnion) {
                // The coefficient record is loaded for each row, and no coefficient gives 1, so
                // 8000 with coefficient 1.2 gives 9600 and 8000 without one stays 8000.
                BigDecimal coefficient = coefficientValue(entry.getLong("coefficient"));
                BigDecimal logicAmount = amount.getAmount().multiply(coefficient);
                entry.set("stdamount", amount.getAmount());
                entry.set("amountlogic", logicAmount);
                entry.set("intervalmin", amount.getGradeMinAmount());
                entry.set("intervalmax", amount.getGradeMaxAmount());
                entry.set("stdmiddlevalue", amount.getGradeMiddleAmount());
                // The row amount is set only for decisions and for grade-rank calculations; other
                // adjustment rows keep only the standard's figures.
                if (decision || CalcType.GRADE_RANK.getCode().equals(entry.getString("calctype"))) {
                    DynamicObject std = standards.get(entry.getLong("salarystd"));
                    long stdCurrencyId = std == null ? 0L : std.getLong("currency.id");
                    long currencyId = currencyIdOf(entry.get("currency"));
                    // Converts from the standard's currency to the row's with the bill's exchange
                    // table and date; a null result leaves the amount empty.
                    BigDecimal converted = DecAdjApprGridHelper.convertAmountByExrate(
                        DecAdjApprGridHelper.getExchangeRate(rateManager, stdCurrencyId, currencyId, bill.getLong("exctable.id"),
                            bill.getDate("exchangeratedate")), logicAmount, stdCurrencyId, currencyId);
                    // Rounds half-up to two places, so 1234.565 becomes 1234.57.
                    entry.set("amount", converted == null ? null : converted.setScale(2, RoundingMode.HALF_UP));
                    // The over-standard check needs a converted amount, an excess control and a
                    // grade-rank range.
                    if (converted != null && entry.getString("excesscontrol") != null
                        && !entry.getString("excesscontrol").isEmpty() && entry.getString("salargrel") != null) {
                        // The key is the row's index in overEntries, so the third queued row gets
                        // "2" and each result can be mapped back to its row.
                        overParams.add(overStandardParam(entry, logicAmount, String.valueOf(overEntries.size())));
                        overEntries.add(entry);
                    }
                }
            }
        }
        setOverStandardType(overParams, overEntries);
    }

    /**
     * The over-standard query of a new row: its amount in the standard's currency against the cells of its grade
     * and rank range.
     */
    private static StdOverStandardQueryParam overStandardParam(DynamicObject entry, BigDecimal stdAmount, String unionId) {
        // Sends the amount before currency conversion, together with the standard, item,
        // coefficient and parsed range.
        StdOverStandardQueryParam param = new StdOverStandardQueryParam();
        param.setUnionId(unionId);
        param.setTabId(entry.getLong("salarystd"));
        param.setItemId(entry.getLong("standarditem"));
        param.setCoefficientId(entry.getLong("coefficient"));
        param.setPersonRange(JSON.parseObject(entry.getString("salargrel"), new TypeReference<Map<Long, List<Long>>>() {
        }, Feature.OrderedField));
        param.setAmount(stdAmount);
        return param;
    }

    /**
     * Sets each row's over-standard type ("overstandardtype") from the standard: within, below or above its range.
     */
    private static void setOverStandardType(List<StdOverStandardQueryParam> params, List<DynamicObject> entries) {
        if (params.isEmpty()) {
            return;
        }
        for (StdOverStandardQueryResult result : DomainFactory.getInstance(SalaryStdApplicationService.class)
            .getOverStandardType(params)) {
            // The result's key is the index given in matchStandards, so the parsed number picks
            // the row to update.
            entries.get(Integer.parseInt(result.getUnionId())).set("overstandardtype",
                result.getOverStandardTypeEnum().getCode());
        }
    }

    /**
     * Adjustment bills: the last adjustment of each new row's item fills the row's "before" fields.
     */
    private static void setLastAdjustment(List<DynamicObject> entries, DynamicObject bill) {
        if (entries.isEmpty()
            || !AdjAttributionType.ADJATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill))) {
            return;
        }
        // Item ids are grouped by file so that all last adjustments come back in one call.
        Map<Long, Set<Long>> fileItems = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            fileItems.computeIfAbsent(entry.getLong("__fileid"), key -> new HashSet<>(4)).add(entry.getLong("standarditem"));
        }
        // The records come back nested by file id, then by item id.
        Map<Long, Map<Long, DynamicObject>> latest = DomainFactory.getInstance(AdjFileApplicationService.class)
            .getLatestDecAdjSalary("id,standarditem.id,salaryadjfile.id,salarystd,grade,rank,currency,amount,frequency,"
                + "salarypercent,salaryseeprate,amountstdrange", fileItems);
        for (DynamicObject entry : entries) {
            Map<Long, DynamicObject> byItem = latest.get(entry.getLong("__fileid"));
            DynamicObject record = byItem == null ? null : byItem.get(entry.getLong("standarditem"));
            // A row whose item has no earlier adjustment keeps empty "pre" fields.
            if (record == null) {
                continue;
            }
            entry.set("presalarystd", record.get("salarystd"));
            entry.set("pregrade", record.get("grade"));
            entry.set("prerank", record.get("rank"));
            entry.set("precurrency", record.get("currency"));
            entry.set("presalary", record.get("amount"));
            entry.set("prefrequency", record.get("frequency"));
            entry.set("presalarypercent", record.get("salarypercent"));
            entry.set("presalaryseeprate", record.get("salaryseeprate"));
            entry.set("preamountstdrange", record.get("amountstdrange"));
        }
    }

    /**
     * Adjustment bills: a new row whose amount the standard gave gets its adjustment amount, that amount less the salary
     * before (in the row's currency; none: the whole amount), and its ratio to the salary before (none: 0).
     */
    private static void setAdjustment(List<DynamicObject> entries, DynamicObject bill) {
        // Decision bills get no adjustment amount or ratio.
        if (!AdjAttributionType.ADJATTRTYPE.getCode().equals(DecAdjApprGridHelper.getAttributionType(bill))) {
            return;
        }
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject entry : entries) {
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal stdAmount = entry.getBigDecimal("stdamount");
            // A row needs an amount, a non-zero standard amount and the grade-rank calculation
            // type; any other row is left unchanged.
            if (amount == null || stdAmount == null || stdAmount.signum() == 0
                || !CalcType.GRADE_RANK.getCode().equals(entry.getString("calctype"))) {
                continue;
            }
            BigDecimal preSalary = entry.getBigDecimal("presalary");
            long preCurrencyId = currencyIdOf(entry.get("precurrency"));
            long currencyId = currencyIdOf(entry.get("currency"));
            // The salary before is converted only when both currencies are known and differ; a
            // failed conversion leaves the row without adjustment values.
            if (preSalary != null && preCurrencyId != 0L && currencyId != 0L && preCurrencyId != currencyId) {
                preSalary = DecAdjApprGridHelper.convertAmountByExrate(DecAdjApprGridHelper.getExchangeRate(rateManager,
                    preCurrencyId, currencyId, bill.getLong("exctable.id"), bill.getDate("exchangeratedate")), preSalary,
                    preCurrencyId, currencyId);
                if (preSalary == null) {
                    continue;
                }
            }
            // Only a positive salary before counts; zero, negative or none treats the whole amount
            // as the change.
            boolean hasPreSalary = preSalary != null && preSalary.signum() > 0;
            BigDecimal actualAmount = hasPreSalary ? amount.subtract(preSalary) : amount;
            entry.set("actualamount", actualAmount);
            // The ratio is in percent: an amount of 11000 after 10000 gives a change of 1000, and
            // 1000 / 10000 = 0.1 at ten places, times 100, is 10; a zero change or no salary
            // before gives 0.
            entry.set("actualrange", hasPreSalary && actualAmount.signum() != 0
                ? actualAmount.divide(preSalary, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)) : BigDecimal.ZERO);
        }
    }

    /**
     * Falls back to 1 when there is no coefficient id, no record, or neither "coefficientvalue"
     * nor "coefficient"; each call loads the record again.
     */
    private static BigDecimal coefficientValue(long coefficientId) {
        if (coefficientId == 0L) {
            return BigDecimal.ONE;
        }
        DynamicObject coefficient = BusinessDataServiceHelper.loadSingle(coefficientId, "hcdm_coefficient");
        if (coefficient == null) {
            return BigDecimal.ONE;
        }
        BigDecimal value = DecAdjApprGridHelper.nullableDecimal(coefficient, "coefficientvalue");
        if (value == null) {
            value = DecAdjApprGridHelper.nullableDecimal(coefficient, "coefficient");
        }
        return value == null ? BigDecimal.ONE : value;
    }

    /**
     * Accepts a loaded record or a bare id; anything else, null included, gives 0.
     */
    private static long currencyIdOf(Object currency) {
        if (currency instanceof DynamicObject) {
            return ((DynamicObject) currency).getLong("id");
        }
        return currency instanceof Number ? ((Number) currency).longValue() : 0L;
    }

    /**
     * Numbers are narrowed to long, and other values are parsed from their text, so non-numeric
     * text throws NumberFormatException.
     */
    private static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }
}
