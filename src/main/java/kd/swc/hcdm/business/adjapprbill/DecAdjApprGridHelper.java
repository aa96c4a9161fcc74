package kd.swc.hcdm.business.adjapprbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The detail data of the adjustment approval bill (hcdm_adjapprbill). The detail lives in the adjustment persons
 * (hcdm_adjapprperson, one per adjustment file, each with an entry "entryentity" of salary items); the bill's detail
 * entry (adjapprdetailentry) shows one row per person entry, its "dy_" columns taken from the entry's field of the
 * same name or else the person's, its "id" the person's id and its "adjperentryid" the entry's id.
 * <p>
 * Here: reading persons and pages of rows, saving and deleting persons, the bill's person count, totals and their
 * display, recalculation of all rows when the bill's currency, exchange rate or calculation type changes, exchange
 * rate conversion, the salary items an adjustment file brings, person information (entry and regular dates, work
 * places), and the display of grade and rank ranges.
 */
public class DecAdjApprGridHelper {

    private static final Log LOGGER = LogFactory.getLog(DecAdjApprGridHelper.class);

    private static final String ADJ_APPR_BILL = "hcdm_adjapprbill";

    public static final String ADJ_APPR_PERSON = "hcdm_adjapprperson";

    /**
     * Shared with the grid builder so that both use the same entry key.
     */
    private static final String ENTRY_KEY = DecAdjApprCreateGridHelper.ENTRY_KEY;

    private static final String PERSON_ENTRY = DecAdjApprCreateGridHelper.PERSON_ENTRY_KEY;

    /**
     * Column of a detail row that holds the id of its person's entry; "id" holds the person's id.
     */
    private static final String ADJ_PER_ENTRY_ID = "adjperentryid";

    /**
     * "entryentity" loads each person's entries along with the person; the row building and
     * recalculation need them.
     */
    private static final String PERSON_FIELDS = "id,adjapprbill,adjfile,adjfilevid,name,number,person,employee,"
        + "depemp,salarystructure,stdscm,updatetime,entryentity";

    private static final String GRADE_ENTITY = "hcdm_salarygradeentrytodb";

    private static final String RANK_ENTITY = "hcdm_rankgradeentrytodb";

    /**
     * Ratios are percentages; dividing by 100 turns 10 into a factor of 0.1.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Header fields that must be filled before persons are added, imported or changed, in the order they are
     * reported.
     */
    private static final List<String> MUST_INPUT_FIELDS = Arrays.asList("billname", "org", "country", "salaryadjrsn",
        "effectivedate", "stditem", "currency", "exctable", "exchangeratedate", "caltype");

    private DecAdjApprGridHelper() {
    }

    // ------------------------------------------------------------------ attribution type

    /**
     * The attribution type (decision or adjustment) of the bill in the model: that of its adjustment reason, or of
     * its field configuration when it has no reason; null when neither says.
     */
    public static String getAttributionType(IDataModel billModel) {
        return getAttributionType(billModel.getDataEntity());
    }

    /**
     * The attribution type (decision or adjustment) of a bill: that of its adjustment reason, or of its field
     * configuration when it has no reason; null when neither says.
     */
    public static String getAttributionType(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // The adjustment reason's type comes first. An empty string counts as missing, both here
        // and for the result.
        String type = bill.getString("salaryadjrsn.attributiontype");
        if (type == null || type.isEmpty()) {
            type = bill.getString("adjfieldcfg.attributiontype");
        }
        return type == null || type.isEmpty() ? null : type;
    }

    // ------------------------------------------------------------------ reading persons and rows

    /**
     * The filter of a bill's adjustment persons.
     */
    public static QFilter getEntryFilterQFilter(Long adjApprBillId) {
        return new QFilter("adjapprbill", "=", adjApprBillId);
    }

    /**
     * The condition under which the signed-in user reads the rows of the filter: the filter itself, as the user sees
     * every adjustment person the bill's filter gives (with {@code withPerm} the person type's permission field, the
     * administrative organisation, is named).
     */
    public static String buildSqlPermQueryCondition(QFilter qFilter, boolean withPerm,
        DynamicObjectType apprPersonEntityType) {
        // A null filter gives an empty condition.
        String condition = qFilter == null ? "" : qFilter.toString();
        if (withPerm && apprPersonEntityType != null && apprPersonEntityType.getProperty("adminorg") != null) {
            LOGGER.info("adjustment person rows are read with every administrative organisation permitted");
        }
        return condition;
    }

    /**
     * The adjustment persons (with their entries) of the bills, files and persons the parameter names; none is
     * restricted by what the parameter leaves empty.
     */
    public static DynamicObject[] getAdjApprPersonData(String selectFields, AdjApprPerQueryParam param) {
        List<QFilter> filters = new ArrayList<>(3);
        // An empty list adds no filter. With all three empty the query has no filter and returns
        // every adjustment person.
        Collection<Long> billIds = param.collectBillIds();
        if (!billIds.isEmpty()) {
            filters.add(new QFilter("adjapprbill", "in", new ArrayList<>(billIds)));
        }
        if (param.getAdjFileIds() != null && !param.getAdjFileIds().isEmpty()) {
            filters.add(new QFilter("adjfile", "in", new ArrayList<>(param.getAdjFileIds())));
        }
        if (param.getAdjPersonIdList() != null && !param.getAdjPersonIdList().isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>(param.getAdjPersonIdList())));
        }
        // Blank select fields fall back to the full person field list.
        String fields = selectFields == null || selectFields.trim().isEmpty() ? PERSON_FIELDS : selectFields;
        return new SWCDataServiceHelper(ADJ_APPR_PERSON).query(fields, filters.toArray(new QFilter[0]));
    }

    /**
     * Fills the collection with one page of the bill's detail rows: the rows of all its persons, the persons last
     * changed first (then by adjustment file), each person's entries in their order, from the parameter's offset
     * and at most its page size (all with no page size).
     */
    public static void queryBillEntryDataFromDb(AdjApprPerQueryParam param, DynamicObjectCollection entryRows) {
        LOGGER.info("query bill entry rows, condition = {}, order = {}", param.getSqlPermQueryCondition(),
            param.getDefaultOrderBy());
        DynamicObjectType rowType = entryRows.getDynamicObjectType();
        // All rows of the bill are built and then sliced in memory. "seq" is numbered over the
        // whole bill, so rows on later pages keep their overall number.
        List<DynamicObject> rows = buildBillRows(param.getAdjApprBillId(), rowType);
        // A negative offset counts as 0, and a page size of 0 or less means all rows. With offset
        // 20, size 10 and 25 rows, rows 20 to 24 are added; an offset past the end adds none.
        int from = Math.max(0, param.getOffSet());
        int to = param.getPageSize() > 0 ? Math.min(rows.size(), from + param.getPageSize()) : rows.size();
        for (int index = from; index < to; index++) {
            entryRows.add(rows.get(index));
        }
    }

    /**
     * All detail rows of the bill in the model as they are stored, in the order of the grid.
     */
    public static DynamicObjectCollection getAdjPersonDbData(IDataModel billModel,
        DynamicObjectType adjPersonEntityType) {
        DynamicObjectType rowType = billModel.getEntryEntity(ENTRY_KEY).getDynamicObjectType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Long billId = toLong(billModel.getDataEntity().getPkValue());
        rows.addAll(buildBillRows(billId, rowType));
        return rows;
    }

    /**
     * The number of adjustment persons of the bill.
     */
    public static int getAdjApprPersonCount(Long adjApprBillId) {
        if (adjApprBillId == null || adjApprBillId == 0L) {
            return 0;
        }
        // The count is the number of person records, not of detail rows.
        return QueryServiceHelper.query(ADJ_APPR_PERSON, "id", getEntryFilterQFilter(adjApprBillId).toArray()).size();
    }

    private static List<DynamicObject> buildBillRows(Long billId, DynamicObjectType rowType) {
        List<DynamicObject> rows = new ArrayList<>(16);
        if (billId == null || billId == 0L) {
            return rows;
        }
        DynamicObject[] persons = new SWCDataServiceHelper(ADJ_APPR_PERSON).query(PERSON_FIELDS,
            getEntryFilterQFilter(billId).toArray());
        List<DynamicObject> sortedPersons = new ArrayList<>(Arrays.asList(persons));
        // Latest "updatetime" first; a missing time counts as 0 and sorts last. Only the time is
        // reversed, so ties go by adjustment file id ascending.
        sortedPersons.sort(Comparator.comparing((DynamicObject person) -> {
            Date updateTime = person.getDate("updatetime");
            return updateTime == null ? 0L : updateTime.getTime();
        }).reversed().thenComparingLong(person -> person.getLong("adjfile.id")));
        for (DynamicObject person : sortedPersons) {
            for (DynamicObject personEntry : sortedEntries(person)) {
                DynamicObject row = toBillRow(person, personEntry, rowType);
                // Numbered from 1 across all persons, in grid order.
                row.set("seq", rows.size() + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<DynamicObject> sortedEntries(DynamicObject person) {
        List<DynamicObject> entries = new ArrayList<>(person.getDynamicObjectCollection(PERSON_ENTRY));
        entries.sort(Comparator.comparingInt(entry -> entry.getInt("seq")));
        return entries;
    }

    /**
     * A detail row of the bill from a person and one of its entries.
     */
    private static DynamicObject toBillRow(DynamicObject person, DynamicObject personEntry,
        DynamicObjectType rowType) {
        // Without a row type only the two ids are set.
        DynamicObject row = rowType == null ? new DynamicObject() : new DynamicObject(rowType);
        if (rowType == null) {
            row.set("id", person.getLong("id"));
            row.set(ADJ_PER_ENTRY_ID, personEntry.getLong("id"));
            return row;
        }
        for (IDataEntityProperty property : rowType.getProperties()) {
            String name = property.getName();
            if (!name.startsWith(DecAdjApprCreateGridHelper.KEY_PREFIX)) {
                continue;
            }
            String field = name.substring(DecAdjApprCreateGridHelper.KEY_PREFIX.length());
            // Entry fields take precedence over person fields, matching collectEntryProperties.
            // Columns neither has stay unset.
            if (personEntry.containsProperty(field)) {
                row.set(name, personEntry.get(field));
            } else if (person.containsProperty(field)) {
                row.set(name, person.get(field));
            }
        }
        // All rows of one person share this id; "adjperentryid" tells them apart.
        row.set("id", person.getLong("id"));
        row.set(ADJ_PER_ENTRY_ID, personEntry.getLong("id"));
        return row;
    }

    /**
     * Writes a detail row of the bill back to its person and entry (the reverse of toBillRow).
     */
    public static void toPersonRow(DynamicObject row, DynamicObject person, DynamicObject personEntry) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!name.startsWith(DecAdjApprCreateGridHelper.KEY_PREFIX)) {
                continue;
            }
            String field = name.substring(DecAdjApprCreateGridHelper.KEY_PREFIX.length());
            // Same precedence as toBillRow. A column neither record has is not written back.
            if (personEntry.containsProperty(field)) {
                personEntry.set(field, row.get(name));
            } else if (person.containsProperty(field)) {
                person.set(field, row.get(name));
            }
        }
    }

    // ------------------------------------------------------------------ saving persons and the bill

    /**
     * Saves adjustment persons (with their entries), marking them as changed now.
     */
    public static void saveAdjApprPerson(List<DynamicObject> adjPersons) {
        if (adjPersons == null || adjPersons.isEmpty()) {
            return;
        }
        // One timestamp for the whole batch. This moves the saved persons to the top of the grid
        // order.
        Date now = new Date();
        for (DynamicObject person : adjPersons) {
            person.set("updatetime", now);
            // Entries are renumbered 1, 2, … in their current order, which closes gaps left by
            // removed entries.
            int seq = 1;
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                personEntry.set("seq", seq++);
            }
        }
        new SWCDataServiceHelper(ADJ_APPR_PERSON).save(adjPersons.toArray(new DynamicObject[0]));
    }

    /**
     * Stores the person count and the draft flag of the bill.
     */
    public static void updateAdjBill(long billId, int adjPersonCount, String isDraft) {
        DynamicObject bill = loadBill(billId);
        if (bill == null) {
            return;
        }
        bill.set("totalperson", adjPersonCount);
        bill.set("isdraft", isDraft);
        new SWCDataServiceHelper(ADJ_APPR_BILL).saveOne(bill);
    }

    /**
     * Counts the bill's adjustment persons and stores the count on the bill.
     */
    public static void setAdjBillTotalPersonNum(long billId) {
        updateTotalPerson(getAdjApprPersonCount(billId), billId);
    }

    /**
     * Stores the person count of the bill.
     */
    public static void updateTotalPerson(int totalPerson, Long billId) {
        DynamicObject bill = loadBill(billId);
        if (bill == null) {
            return;
        }
        // A negative count is stored as 0.
        bill.set("totalperson", Math.max(0, totalPerson));
        new SWCDataServiceHelper(ADJ_APPR_BILL).saveOne(bill);
    }

    private static DynamicObject loadBill(Long billId) {
        if (billId == null || billId == 0L) {
            return null;
        }
        return new SWCDataServiceHelper(ADJ_APPR_BILL).queryOne(billId);
    }

    // ------------------------------------------------------------------ deleting and copying rows

    /**
     * Deletes all adjustment persons of the bill; its person count becomes 0.
     */
    public static void deleteAllEntryRows(Long billId, DynamicObject billEntity) {
        if (billId == null || billId == 0L) {
            return;
        }
        DynamicObject[] persons = new SWCDataServiceHelper(ADJ_APPR_PERSON).query("id",
            getEntryFilterQFilter(billId).toArray());
        deletePersons(Arrays.asList(persons));
        // Sets the in-memory bill as well, so the model shows 0 without a reload. The stored bill
        // is also marked as draft.
        billEntity.set("totalperson", 0);
        updateAdjBill(billId, 0, YesOrNoEnum.YES.getCode());
    }

    /**
     * Deletes the rows given as "personId_entryId" joined by ",": their person entries go, and so do persons left
     * without entries. The bill's person count follows.
     */
    public static void deleteEntryRows(DynamicObject billEntity, String selectRowIds) {
        if (selectRowIds == null || selectRowIds.trim().isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> personEntryIds = new LinkedHashMap<>(16);
        for (String rowId : selectRowIds.split(",")) {
            // For example, "101_5,101_6,102_7" gives {101: [5, 6], 102: [7]}. Ids not in two
            // non-empty parts are skipped; non-numeric parts throw NumberFormatException.
            String[] parts = rowId.trim().split("_");
            if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                personEntryIds.computeIfAbsent(Long.valueOf(parts[0]), key -> new HashSet<>(4))
                    .add(Long.valueOf(parts[1]));
            }
        }
        if (personEntryIds.isEmpty()) {
            return;
        }
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjPersonIdList(new ArrayList<>(personEntryIds.keySet()));
        DynamicObject[] persons = getAdjApprPersonData(PERSON_FIELDS, param);
        List<DynamicObject> changed = new ArrayList<>(persons.length);
        List<DynamicObject> emptied = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            Set<Long> entryIds = personEntryIds.get(person.getLong("id"));
            DynamicObjectCollection personEntries = person.getDynamicObjectCollection(PERSON_ENTRY);
            // Persons are queried by this map's keys, so every returned person has a set of entry
            // ids here.
            personEntries.removeIf(personEntry -> entryIds.contains(personEntry.getLong("id")));
            (personEntries.isEmpty() ? emptied : changed).add(person);
        }
        // Remaining persons are saved before the emptied ones are deleted, and the count is read
        // after both.
        saveAdjApprPerson(changed);
        deletePersons(emptied);
        refreshBillPersonCount(billEntity);
    }

    /**
     * After salary items were taken off the bill: the entries of the persons with those items (the old items that
     * the bill no longer has) are deleted, and so are persons left without entries.
     */
    public static void deleteEntryIfDeleteStdItem(DynamicObject billEntity, List<Long> stdItemOldIdList,
        DynamicObject[] adjPersonDyObjs) {
        Set<Long> currentItemIds = collectBillItemIds(billEntity);
        // Removed items are the old ones the bill no longer lists; items kept or newly added do
        // not count.
        Set<Long> removedItemIds = new HashSet<>(stdItemOldIdList);
        removedItemIds.removeAll(currentItemIds);
        if (removedItemIds.isEmpty() || adjPersonDyObjs == null || adjPersonDyObjs.length == 0) {
            return;
        }
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        List<Long> personIds = new ArrayList<>(adjPersonDyObjs.length);
        for (DynamicObject person : adjPersonDyObjs) {
            personIds.add(person.getLong("id"));
        }
        param.setAdjPersonIdList(personIds);
        DynamicObject[] persons = getAdjApprPersonData(PERSON_FIELDS, param);
        List<DynamicObject> changed = new ArrayList<>(persons.length);
        List<DynamicObject> emptied = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            DynamicObjectCollection personEntries = person.getDynamicObjectCollection(PERSON_ENTRY);
            // A person with no matching entry is not saved again.
            boolean removed = personEntries.removeIf(
                personEntry -> removedItemIds.contains(personEntry.getLong("standarditem.id")));
            // A person whose entries are now empty is deleted, including one that had no entries
            // to begin with.
            if (personEntries.isEmpty()) {
                emptied.add(person);
            } else if (removed) {
                changed.add(person);
            }
        }
        saveAdjApprPerson(changed);
        deletePersons(emptied);
        refreshBillPersonCount(billEntity);
    }

    /**
     * Copies detail rows: each copy is a new entry of the same person with the row's dates, calculation type,
     * currency, reason and remark, and no salary item yet (the item is chosen on the copy).
     */
    public static void copyEntryRows(List<DynamicObject> beCopyRows, DynamicObject billEntity,
        DynamicObjectType adjPersonEntityType, EntityType billEntryEntityType) {
        Map<Long, List<DynamicObject>> rowsByPerson = new LinkedHashMap<>(16);
        for (DynamicObject row : beCopyRows) {
            rowsByPerson.computeIfAbsent(row.getLong("id"), key -> new ArrayList<>(2)).add(row);
        }
        AdjApprPerQueryParam param = new AdjApprPerQueryParam();
        param.setAdjPersonIdList(new ArrayList<>(rowsByPerson.keySet()));
        DynamicObject[] persons = getAdjApprPersonData(PERSON_FIELDS, param);
        String[] copiedFields = {"salbsed", "salbsled", "calctype", "currency", "salaryadjrsn", "remark"};
        List<DynamicObject> changed = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            DynamicObjectCollection personEntries = person.getDynamicObjectCollection(PERSON_ENTRY);
            // Never null: persons are queried by this map's keys.
            for (DynamicObject row : rowsByPerson.get(person.getLong("id"))) {
                DynamicObject copy = personEntries.addNew();
                for (String field : copiedFields) {
                    String key = DecAdjApprCreateGridHelper.buildKey(field);
                    // A field is copied only when the bill's entry has its column. The copy's
                    // other fields, including the salary item, stay empty.
                    if (billEntryEntityType.getProperty(key) != null) {
                        copy.set(field, row.get(key));
                    }
                }
            }
            changed.add(person);
        }
        saveAdjApprPerson(changed);
        // The draft flag is set only on the in-memory bill here, not stored.
        billEntity.set("isdraft", YesOrNoEnum.YES.getCode());
    }

    private static void deletePersons(List<DynamicObject> persons) {
        if (persons.isEmpty()) {
            return;
        }
        Object[] ids = persons.stream().map(person -> person.getLong("id")).toArray();
        new SWCDataServiceHelper(ADJ_APPR_PERSON).delete(ids);
    }

    private static void refreshBillPersonCount(DynamicObject billEntity) {
        Long billId = toLong(billEntity.getPkValue());
        int count = getAdjApprPersonCount(billId);
        billEntity.set("totalperson", count);
        billEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // A bill without an id updates only the in-memory count; nothing is stored.
        if (billId != null && billId != 0L) {
            updateAdjBill(billId, count, YesOrNoEnum.YES.getCode());
        }
    }

    private static Set<Long> collectBillItemIds(DynamicObject billEntity) {
        Set<Long> itemIds = new HashSet<>(16);
        DynamicObjectCollection items = billEntity.getDynamicObjectCollection("stditem");
        if (items != null) {
            for (DynamicObject item : items) {
                // Multi-select base data rows hold the item under "fbasedataid"; when that is
                // empty the row's own id is used.
                long itemId = item.getLong("fbasedataid.id");
                itemIds.add(itemId != 0L ? itemId : item.getLong("id"));
            }
        }
        return itemIds;
    }

    // ------------------------------------------------------------------ recalculation of all rows

    /**
     * Decision bills: recalculates every stored row after the bill's currency, exchange rate table or rate date
     * changed. With a currency, each row takes it; then each row's amount is its amount in the standard's currency
     * converted into the row's currency at the bill's rate (rows with no rate get no amount).
     */
    public static void updateEntryRowData(DynamicObject billEntity, EntityType billEntryEntityType,
        Object currency) {
        List<DynamicObject> persons = loadBillPersons(billEntity);
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject person : persons) {
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                if (currency != null) {
                    personEntry.set("currency", currency);
                }
                // Rows without a logic amount or a standard currency keep their amount and rate
                // fields, though they may already have taken the new currency.
                BigDecimal logicAmount = nullableDecimal(personEntry, "amountlogic");
                long stdCurrencyId = personEntry.getLong("salarystd.currency.id");
                long currencyId = personEntry.getLong("currency.id");
                if (logicAmount == null || stdCurrencyId == 0L) {
                    continue;
                }
                ExchangeRateInfo rateInfo = getExchangeRate(rateManager, stdCurrencyId, currencyId,
                    billEntity.getLong("exctable.id"), billEntity.getDate("exchangeratedate"));
                // For example, a logic amount of 1000 with a direct rate of 7.1 gives 7100, then
                // rounded to the currency's precision (7100.00). No rate gives no amount.
                BigDecimal amount = convertAmountByExrate(rateInfo, logicAmount, stdCurrencyId, currencyId);
                if (amount != null) {
                    amount = amount.setScale(currencyScale(personEntry), RoundingMode.HALF_UP);
                }
                personEntry.set("amount", amount);
                // The rate fields are cleared when no conversion is needed.
                setRateFields(personEntry, stdCurrencyId == currencyId ? null : rateInfo);
            }
        }
        saveAdjApprPerson(persons);
        billEntity.set("isdraft", YesOrNoEnum.YES.getCode());
    }

    /**
     * Adjustment bills: recalculates every stored row after the bill's currency, exchange rate table or rate date
     * changed. With a currency, each row takes it; then the salary before adjustment is converted into the row's
     * currency, and the adjustment amount, ratio and new amount follow from the row's calculation type.
     */
    public static void calcAdjRangeAndAmount(DynamicObject billEntity, EntityType billEntryEntityType,
        Object currency) {
        List<DynamicObject> persons = loadBillPersons(billEntity);
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject person : persons) {
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                if (currency != null) {
                    personEntry.set("currency", currency);
                }
                recalculateAdjEntry(billEntity, personEntry, rateManager);
            }
        }
        saveAdjApprPerson(persons);
        billEntity.set("isdraft", YesOrNoEnum.YES.getCode());
    }

    /**
     * After the bill's default calculation type changed: adjustment bills give every stored row that type and
     * recalculate it.
     */
    public static void updateEntryRowIfCalTypeChange(DynamicObject billEntity, EntityType billEntryEntityType,
        String attributionType, IDataModel billModel) {
        if (!AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            return;
        }
        String calcType = billEntity.getString("caltype");
        List<DynamicObject> persons = loadBillPersons(billEntity);
        BillExRateManager rateManager = new BillExRateManager();
        for (DynamicObject person : persons) {
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                personEntry.set("calctype", calcType);
                recalculateAdjEntry(billEntity, personEntry, rateManager);
            }
        }
        saveAdjApprPerson(persons);
        billEntity.set("isdraft", YesOrNoEnum.YES.getCode());
    }

    /**
     * One adjustment row: the salary before adjustment in the row's currency, then by calculation type
     * <ul>
     * <li>ratio: adjustment amount = salary before × ratio %, suggested amounts from the suggested ratios;</li>
     * <li>amount: ratio = adjustment amount / salary before × 100, suggested ratios from the suggested amounts;</li>
     * <li>grade and rank: the new amount is the standard's amount in the row's currency, the adjustment amount and
     * ratio follow;</li>
     * </ul>
     * and the new amount = salary before + adjustment amount.
     */
    private static void recalculateAdjEntry(DynamicObject billEntity, DynamicObject personEntry,
        BillExRateManager rateManager) {
        long currencyId = personEntry.getLong("currency.id");
        BigDecimal preSalary = nullableDecimal(personEntry, "presalary");
        long preCurrencyId = personEntry.getLong("precurrency.id");
        // Without a prior currency, the prior salary is taken to be in the standard's currency.
        if (preCurrencyId == 0L) {
            preCurrencyId = personEntry.getLong("salarystd.currency.id");
        }
        long exctableId = billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");
        if (preSalary != null && preCurrencyId != 0L && currencyId != 0L) {
            ExchangeRateInfo rateInfo = getExchangeRate(rateManager, preCurrencyId, currencyId, exctableId, rateDate);
            // Only this local value is converted; the stored "presalary" keeps its own currency.
            preSalary = convertAmountByExrate(rateInfo, preSalary, preCurrencyId, currencyId);
            setRateFields(personEntry, preCurrencyId == currencyId ? null : rateInfo);
        }
        // For any other calculation type only the amount's rounding and the rate fields change.
        CalcType calcType = CalcType.getByCode(personEntry.getString("calctype"));
        BigDecimal actualRange = nullableDecimal(personEntry, "actualrange");
        BigDecimal actualAmount = nullableDecimal(personEntry, "actualamount");
        BigDecimal amount = nullableDecimal(personEntry, "amount");
        // A prior salary of zero or less gives no ratio, since a ratio would divide by it.
        boolean hasPreSalary = preSalary != null && preSalary.compareTo(BigDecimal.ZERO) > 0;
        if (calcType == CalcType.RATIO) {
            if (preSalary != null && actualRange != null) {
                // For example, a prior salary of 5000 at 10 gives an adjustment of 500 and a new
                // amount of 5500.
                actualAmount = preSalary.multiply(actualRange).divide(HUNDRED, 10, RoundingMode.HALF_UP);
                amount = preSalary.add(actualAmount);
            }
            personEntry.set("suggestminamount", amountOfRange(preSalary, nullableDecimal(personEntry, "suggestminrange")));
            personEntry.set("suggestmaxamount", amountOfRange(preSalary, nullableDecimal(personEntry, "suggestmaxrange")));
        } else if (calcType == CalcType.AMOUNT) {
            if (actualAmount != null) {
                // For example, 250 on a prior salary of 5000 gives 5.
                actualRange = hasPreSalary ? ratioOfAmount(preSalary, actualAmount) : null;
                // With no prior salary, the new amount is the adjustment amount alone.
                amount = preSalary == null ? actualAmount : preSalary.add(actualAmount);
            }
            personEntry.set("suggestminrange", ratioOfAmount(preSalary, nullableDecimal(personEntry, "suggestminamount")));
            personEntry.set("suggestmaxrange", ratioOfAmount(preSalary, nullableDecimal(personEntry, "suggestmaxamount")));
        } else if (calcType == CalcType.GRADE_RANK) {
            BigDecimal logicAmount = nullableDecimal(personEntry, "amountlogic");
            long stdCurrencyId = personEntry.getLong("salarystd.currency.id");
            if (logicAmount != null && stdCurrencyId != 0L && currencyId != 0L) {
                ExchangeRateInfo rateInfo = getExchangeRate(rateManager, stdCurrencyId, currencyId, exctableId,
                    rateDate);
                // When there is no rate the amount becomes null, and the adjustment amount and
                // ratio below keep their stored values.
                amount = convertAmountByExrate(rateInfo, logicAmount, stdCurrencyId, currencyId);
            }
            if (amount != null && preSalary != null) {
                actualAmount = amount.subtract(preSalary);
                actualRange = hasPreSalary ? ratioOfAmount(preSalary, actualAmount) : null;
            }
        }
        // Only the new amount is rounded to the currency's precision; ratios and the adjustment
        // amount keep 10 decimals.
        if (amount != null) {
            amount = amount.setScale(currencyScale(personEntry), RoundingMode.HALF_UP);
        }
        personEntry.set("actualrange", actualRange);
        personEntry.set("actualamount", actualAmount);
        personEntry.set("amount", amount);
    }

    private static BigDecimal amountOfRange(BigDecimal preSalary, BigDecimal range) {
        if (preSalary == null || range == null) {
            return null;
        }
        return preSalary.multiply(range).divide(HUNDRED, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal ratioOfAmount(BigDecimal preSalary, BigDecimal amount) {
        if (preSalary == null || amount == null || preSalary.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        // Dividing first at scale 10 and then multiplying by 100 makes 1/3 give 33.3333333300.
        return amount.divide(preSalary, 10, RoundingMode.HALF_UP).multiply(HUNDRED);
    }

    private static void setRateFields(DynamicObject personEntry, ExchangeRateInfo rateInfo) {
        personEntry.set("exratevalue", rateInfo == null ? null : rateInfo.getExchangeRate());
        personEntry.set("quotetype", rateInfo == null ? null : rateInfo.getQuoteType());
    }

    private static int currencyScale(DynamicObject personEntry) {
        int scale = personEntry.getInt("currency.amtprecision");
        // A precision of 0 or less, or no currency, gives 2 decimals.
        return scale <= 0 ? 2 : scale;
    }

    public static List<DynamicObject> loadBillPersons(DynamicObject billEntity) {
        Long billId = toLong(billEntity.getPkValue());
        if (billId == null || billId == 0L) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper(ADJ_APPR_PERSON).query(PERSON_FIELDS,
            getEntryFilterQFilter(billId).toArray())));
    }

    // ------------------------------------------------------------------ exchange rates

    /**
     * The rate for converting from one currency into another at the bill's rate table and date; null when there is
     * none (or a currency, the table or the date is missing).
     */
    public static ExchangeRateInfo getExchangeRate(BillExRateManager rateManager, long fromCurrencyId,
        long toCurrencyId, long exctableId, Date rateDate) {
        long rateTime = rateDate == null ? 0L : rateDate.getTime();
        // ExRateKey takes the target currency first, so the order is swapped here. A null date
        // becomes 0, which the manager treats as missing and answers with no rate.
        return rateManager.getExRate(new ExRateKey(toCurrencyId, fromCurrencyId, rateTime, exctableId));
    }

    /**
     * An amount converted from one currency into another with a rate got by {@link #getExchangeRate}: unchanged for
     * equal currencies (or a missing one), null for a null amount or when there is no rate.
     */
    public static BigDecimal convertAmountByExrate(ExchangeRateInfo rateInfo, BigDecimal amount,
        long fromCurrencyId, long toCurrencyId) {
        if (amount == null) {
            return null;
        }
        // A missing currency id (0 or less) leaves the amount as it is rather than giving no
        // value.
        if (fromCurrencyId == toCurrencyId || fromCurrencyId <= 0 || toCurrencyId <= 0) {
            return amount;
        }
        if (rateInfo == null || rateInfo.getExchangeRate() == null
            || rateInfo.getExchangeRate().compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        if (Boolean.TRUE.equals(rateInfo.getQuoteType())) {
            // An indirect quote divides at 10 decimals; a direct quote multiplies with no
            // rounding.
            return amount.divide(rateInfo.getExchangeRate(), 10, RoundingMode.HALF_UP);
        }
        return amount.multiply(rateInfo.getExchangeRate());
    }

    /**
     * A standard amount converted from the standard's currency into the row's currency, to be set against the row's
     * amount {@code rowAmount}. Without a row amount the value stays unconverted (there is nothing to compare it
     * with); without a rate it is null when {@code nullIfNoRate}, else unconverted.
     */
    public static BigDecimal convertAmountByExrate(BillExRateManager rateManager, BigDecimal amount,
        BigDecimal rowAmount, long fromCurrencyId, long toCurrencyId, long exctableId, Date rateDate,
        boolean nullIfNoRate) {
        // The row amount is only checked for null; its value is not used.
        if (amount == null || rowAmount == null || fromCurrencyId == toCurrencyId) {
            return amount;
        }
        ExchangeRateInfo rateInfo = getExchangeRate(rateManager, fromCurrencyId, toCurrencyId, exctableId, rateDate);
        BigDecimal converted = convertAmountByExrate(rateInfo, amount, fromCurrencyId, toCurrencyId);
        if (converted == null) {
            return nullIfNoRate ? null : amount;
        }
        return converted;
    }

    // ------------------------------------------------------------------ totals

    /**
     * The stored totals of the bill in the model by "currencyId_frequencyId": the amounts of decision bills, the
     * adjustment amounts of adjustment bills; rows without amount are left out.
     */
    public static Map<String, BigDecimal> getAmountResultList(IDataModel billModel) {
        Map<String, BigDecimal> totals = new LinkedHashMap<>(8);
        // Any type other than decision, including none, totals the adjustment amounts.
        String amountField = AdjAttributionType.DECATTRTYPE.getCode().equals(getAttributionType(billModel))
            ? "amount" : "actualamount";
        for (DynamicObject person : loadBillPersons(billModel.getDataEntity())) {
            for (DynamicObject personEntry : person.getDynamicObjectCollection(PERSON_ENTRY)) {
                BigDecimal amount = nullableDecimal(personEntry, amountField);
                if (amount == null) {
                    continue;
                }
                // For example, currency 1 and frequency 2 give "1_2". A missing reference counts
                // as 0.
                String key = personEntry.getLong("currency.id") + "_" + personEntry.getLong("frequency.id");
                totals.merge(key, amount, BigDecimal::add);
            }
        }
        return totals;
    }

    /**
     * The totals by "currencyId_frequencyId" as text: the currency's sign (or name), the amount with the
     * currency's precision and thousands separators, and "/" with the frequency's name when there is one.
     */
    public static List<String> getFormatAmountResult(Map<String, BigDecimal> amountResultMap, IDataModel billModel) {
        List<String> result = new ArrayList<>(amountResultMap == null ? 0 : amountResultMap.size());
        if (amountResultMap == null || amountResultMap.isEmpty()) {
            return result;
        }
        Set<Long> currencyIds = new HashSet<>(4);
        Set<Long> frequencyIds = new HashSet<>(4);
        for (String key : amountResultMap.keySet()) {
            String[] parts = key.split("_");
            currencyIds.add(parseLong(parts[0]));
            // A key without "_" gets frequency 0. That id is never loaded, so no "/frequency" is
            // shown.
            frequencyIds.add(parts.length > 1 ? parseLong(parts[1]) : 0L);
        }
        Map<Long, DynamicObject> currencies = loadById("bd_currency", "id,name,sign,amtprecision", currencyIds);
        Map<Long, DynamicObject> frequencies = loadById("hsbs_calfrequency", "id,name", frequencyIds);
        for (Map.Entry<String, BigDecimal> entry : amountResultMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String[] parts = entry.getKey().split("_");
            DynamicObject currency = currencies.get(parseLong(parts[0]));
            DynamicObject frequency = parts.length > 1 ? frequencies.get(parseLong(parts[1])) : null;
            int scale = currency == null || currency.getInt("amtprecision") <= 0 ? 2 : currency.getInt("amtprecision");
            StringBuilder pattern = new StringBuilder("#,##0");
            if (scale > 0) {
                pattern.append('.');
                for (int i = 0; i < scale; i++) {
                    pattern.append('0');
                }
            }
            // For example, 12345.6 with precision 2 uses "#,##0.00" and gives "12,345.60", with
            // the default locale's symbols.
            String amountText = new DecimalFormat(pattern.toString())
                .format(entry.getValue().setScale(scale, RoundingMode.HALF_UP));
            String sign = "";
            if (currency != null) {
                sign = currency.getString("sign");
                if (sign == null || sign.isEmpty()) {
                    // Without a sign, the currency's name and a space are written instead.
                    sign = currency.getString("name") + " ";
                }
            }
            StringBuilder text = new StringBuilder(sign).append(amountText);
            if (frequency != null && frequency.getString("name") != null) {
                text.append('/').append(frequency.getString("name"));
            }
            result.add(text.toString());
        }
        return result;
    }

    // ------------------------------------------------------------------ header checks and field configuration

    /**
     * The header fields that must be filled, of those the bill has.
     */
    public static List<String> collectMustInputFieldList(Map<String, IDataEntityProperty> propertyMap) {
        List<String> fields = new ArrayList<>(MUST_INPUT_FIELDS.size());
        for (String field : MUST_INPUT_FIELDS) {
            if (propertyMap.containsKey(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The fields of a field configuration that hold person information (each naming a contrast property): field
     * number to contrast property configuration id.
     */
    public static Map<String, Long> getVisibleContrastAdjFields(long adjFieldCfgId) {
        Map<String, Long> fields = new LinkedHashMap<>(8);
        if (adjFieldCfgId == 0L) {
            return fields;
        }
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(adjFieldCfgId, "hcdm_adjfieldcfg");
        if (cfg == null) {
            return fields;
        }
        for (DynamicObject cfgEntry : cfg.getDynamicObjectCollection("entryentity")) {
            long contrastPropId = cfgEntry.getLong("adjdetailfield.contrastprop.id");
            String fieldNumber = cfgEntry.getString("adjdetailfield.fieldnumber");
            // Only entries with both a contrast property and a field number are kept.
            if (contrastPropId != 0L && fieldNumber != null && !fieldNumber.isEmpty()) {
                fields.put(fieldNumber, contrastPropId);
            }
        }
        return fields;
    }

    /**
     * The person information a detail row shows for the fields: contrast property configuration id to the ids of
     * the chosen base data; empty fields are left out.
     */
    public static Map<Long, List<Long>> getContrastPropValueFromPage(DynamicObject row,
        Map<String, Long> visibleContrastAdjFields) {
        Map<Long, List<Long>> values = new LinkedHashMap<>(visibleContrastAdjFields.size());
        for (Map.Entry<String, Long> field : visibleContrastAdjFields.entrySet()) {
            String key = DecAdjApprCreateGridHelper.buildKey(field.getKey());
            if (!row.containsProperty(key)) {
                continue;
            }
            Object value = row.get(key);
            List<Long> ids = new ArrayList<>(2);
            if (value instanceof DynamicObject) {
                ids.add(((DynamicObject) value).getLong("id"));
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject selected : (DynamicObjectCollection) value) {
                    // Multi-select base data holds the chosen id under "fbasedataid"; when that is
                    // empty the row's own id is used.
                    long id = selected.getLong("fbasedataid.id");
                    ids.add(id != 0L ? id : selected.getLong("id"));
                }
            } else if (value instanceof Number) {
                ids.add(((Number) value).longValue());
            }
            // Ids of 0 are dropped, and a field left with none is omitted.
            ids.removeIf(id -> id == null || id == 0L);
            if (!ids.isEmpty()) {
                values.put(field.getValue(), ids);
            }
        }
        return values;
    }

    // ------------------------------------------------------------------ what an adjustment file brings

    /**
     * The salary items the adjustment files bring: for each file, the items its salary scheme holds for the file's
     * salary structure, with the scheme's excess control, grade-rank matching and match strategy; one per file and
     * item.
     */
    public static List<AddFileReturnData> getAddAdjFileReturnData(Map<Object, DynamicObject> fileObjMap) {
        List<AddFileReturnData> result = new ArrayList<>(16);
        if (fileObjMap == null || fileObjMap.isEmpty()) {
            return result;
        }
        Set<Long> scmIds = new HashSet<>(8);
        for (DynamicObject file : fileObjMap.values()) {
            if (file != null && file.getLong("stdscm.id") != 0L) {
                scmIds.add(file.getLong("stdscm.id"));
            }
        }
        Map<Long, DynamicObject> schemes = new HashMap<>(scmIds.size());
        if (!scmIds.isEmpty()) {
            for (DynamicObject scheme : BusinessDataServiceHelper.load("hcdm_stdscm", "id,entryentity",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(scmIds))})) {
                schemes.put(scheme.getLong("id"), scheme);
            }
        }
        for (DynamicObject file : fileObjMap.values()) {
            if (file == null) {
                continue;
            }
            DynamicObject scheme = schemes.get(file.getLong("stdscm.id"));
            if (scheme == null) {
                continue;
            }
            long fileId = file.getLong("id");
            long structureId = file.getLong("salaystructure.id");
            Set<Long> itemIds = new HashSet<>(8);
            for (DynamicObject scmEntry : scheme.getDynamicObjectCollection("entryentity")) {
                long itemId = scmEntry.getLong("standarditem.id");
                // Only scheme entries for the file's salary structure count. For an item that
                // appears more than once, the first entry wins.
                if (scmEntry.getLong("salstructurent.id") != structureId || itemId == 0L || !itemIds.add(itemId)) {
                    continue;
                }
                AddFileReturnData data = new AddFileReturnData();
                data.setAdjFileId(fileId);
                data.setSalayStructureId(structureId);
                data.setStandardItemId(itemId);
                data.setExcessControl(scmEntry.getString("excesscontrol"));
                data.setisMatchGradeRank(scmEntry.getString("ismatchgraderank"));
                data.setMatchStrategy(scmEntry.getString("matchstrategy"));
                result.add(data);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ person information

    /**
     * The contract work places of employees, by employee id (each record holds "agreedlocation").
     */
    public static Map<Long, DynamicObject> getContractWorkPlace(List<Long> employeeIds) {
        return loadByKey("hrpi_contractinfo", "employee", employeeIds);
    }

    /**
     * The permanent work places of employees, by employee id (each record holds "location").
     */
    public static Map<Long, DynamicObject> getPermanentWorkPlace(List<Long> employeeIds) {
        return loadByKey("hrpi_baselocation", "employee", employeeIds);
    }

    /**
     * The contract work places of persons, by person id (each record holds "agreedlocation").
     */
    public static Map<Long, DynamicObject> getContrWorkLoc(Set<Long> personIds) {
        return loadByKey("hrpi_contractinfo", "person", personIds);
    }

    /**
     * The permanent work places of persons, by person id (each record holds "location").
     */
    public static Map<Long, DynamicObject> getBaseLocation(Set<Long> personIds) {
        return loadByKey("hrpi_baselocation", "person", personIds);
    }

    /**
     * The group entry dates of persons, by person id (each record holds "startdate").
     */
    public static Map<Long, DynamicObject> getEntryDate(Set<Long> personIds) {
        return loadByKey("hrpi_empentrel", "person", personIds);
    }

    /**
     * The regularisation of persons, by person id (each record holds "realregulardate", "probation" and
     * "probationunit").
     */
    public static Map<Long, DynamicObject> getRealRegularDate(Set<Long> personIds) {
        return loadByKey("hrpi_trialperiod", "person", personIds);
    }

    private static Map<Long, DynamicObject> loadByKey(String entity, String keyField, Collection<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // For example, "hrpi_contractinfo" by "employee" selects "id,employee,agreedlocation".
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, "id," + keyField + infoFields(entity),
            new QFilter[] {new QFilter(keyField, "in", new ArrayList<>(ids))});
        for (DynamicObject record : records) {
            // One record per key; when several share a key, the last one loaded is kept.
            result.put(record.getLong(keyField + ".id"), record);
        }
        return result;
    }

    private static String infoFields(String entity) {
        switch (entity) {
            case "hrpi_contractinfo":
                return ",agreedlocation";
            case "hrpi_baselocation":
                return ",location";
            case "hrpi_empentrel":
                return ",startdate";
            case "hrpi_trialperiod":
                return ",realregulardate,probation,probationunit";
            default:
                return "";
        }
    }

    // ------------------------------------------------------------------ grade and rank ranges

    /**
     * The names of the grades and ranks the matched ranges name: the grades of the per-grade rank ranges and their
     * ranks, and the grades of the grade ranges.
     */
    public static GradeAndRankNameEntity getMatchGradeAndRankNameEntity(Map<Long, List<Pair<Long, Long>>> rankRangeMap,
        List<Pair<Long, Long>> gradeRangeList) {
        Set<Long> gradeIds = new LinkedHashSet<>(16);
        Set<Long> rankIds = new LinkedHashSet<>(16);
        if (rankRangeMap != null) {
            for (Map.Entry<Long, List<Pair<Long, Long>>> entry : rankRangeMap.entrySet()) {
                gradeIds.add(entry.getKey());
                collectPairIds(entry.getValue(), rankIds);
            }
        }
        collectPairIds(gradeRangeList, gradeIds);
        // Null and 0 ids are dropped before names are loaded.
        gradeIds.removeIf(id -> id == null || id == 0L);
        rankIds.removeIf(id -> id == null || id == 0L);
        Map<Long, String> gradeNames = new LinkedHashMap<>(gradeIds.size());
        loadById(GRADE_ENTITY, "id,name", gradeIds).forEach((id, grade) -> gradeNames.put(id, grade.getString("name")));
        Map<Long, String> rankNames = new LinkedHashMap<>(rankIds.size());
        loadById(RANK_ENTITY, "id,name", rankIds).forEach((id, rank) -> rankNames.put(id, rank.getString("name")));
        return new GradeAndRankNameEntity(gradeNames, rankNames);
    }

    /**
     * The matched rank ranges per grade as text: "grade(rank~rank, rank)" for each grade, joined by "；".
     */
    public static String buildMatchGradeAndRankRangeDisplayName(Map<Long, List<Pair<Long, Long>>> rankRangeMap,
        GradeAndRankNameEntity nameEntity) {
        StringJoiner joiner = new StringJoiner("；");
        for (Map.Entry<Long, List<Pair<Long, Long>>> entry : rankRangeMap.entrySet()) {
            StringJoiner ranks = new StringJoiner("，");
            for (Pair<Long, Long> range : entry.getValue()) {
                // Ranks within a grade are joined by "，" and grades by "；". For example,
                // "G3(R1~R4，R6)", where R6 is a range with both ends equal.
                ranks.add(rangeText(nameEntity.getRankName(range.getKey()), nameEntity.getRankName(range.getValue()),
                    Objects.equals(range.getKey(), range.getValue())));
            }
            joiner.add(nameEntity.getGradeName(entry.getKey()) + "(" + ranks + ")");
        }
        return joiner.toString();
    }

    /**
     * The matched grade ranges as text: "grade~grade" (one name when both ends are the same grade), joined by "；".
     */
    public static String buildAllMatchGradeRangeName(List<Pair<Long, Long>> gradeRangeList,
        GradeAndRankNameEntity nameEntity) {
        StringJoiner joiner = new StringJoiner("；");
        for (Pair<Long, Long> range : gradeRangeList) {
            joiner.add(rangeText(nameEntity.getGradeName(range.getKey()), nameEntity.getGradeName(range.getValue()),
                Objects.equals(range.getKey(), range.getValue())));
        }
        return joiner.toString();
    }

    private static String rangeText(String from, String to, boolean single) {
        return single ? from : from + "~" + to;
    }

    private static void collectPairIds(List<Pair<Long, Long>> pairs, Set<Long> ids) {
        if (pairs == null) {
            return;
        }
        for (Pair<Long, Long> pair : pairs) {
            ids.add(pair.getKey());
            ids.add(pair.getValue());
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static Map<Long, DynamicObject> loadById(String entity, String fields, Collection<Long> ids) {
        // The id collection itself must not be null; null and 0 ids inside it are ignored.
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        List<Long> wanted = new ArrayList<>(ids);
        wanted.removeIf(id -> id == null || id == 0L);
        if (wanted.isEmpty()) {
            return result;
        }
        for (DynamicObject record : QueryServiceHelper.query(entity, fields,
            new QFilter[] {new QFilter("id", "in", wanted)})) {
            result.put(record.getLong("id"), record);
        }
        return result;
    }

    /**
     * A decimal field's value, null when the field is empty.
     */
    static BigDecimal nullableDecimal(DynamicObject record, String field) {
        Object value = record.get(field);
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return null;
        }
        // Other values are parsed from their text; text that is not a number throws
        // NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            // Text that cannot be parsed counts as id 0.
            return 0L;
        }
    }

    private static Long toLong(Object pkValue) {
        if (pkValue == null) {
            return null;
        }
        // A key that is not a number is parsed from its text.
        return pkValue instanceof Number ? ((Number) pkValue).longValue() : Long.valueOf(pkValue.toString());
    }
}
