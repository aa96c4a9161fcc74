/*
 * Backs a list of salary adjustment records with display-only formatting and links to their source
 * bills. For each page, beforePackageData queries hcdm_salaryadjrecord for the page's ids and
 * builds an id-to-grade/rank-range-name map. It also writes each row's source bill number into its
 * number field and stores the map in GlobalParam under GRADE_AND_RANK_CACHE_KEY. packageData runs
 * per cell afterwards and reads that map for the amountstdrange column, so it depends on
 * beforePackageData having run first for the same page. Percent, decimal and school type columns
 * are formatted from the row values and custom parameters. Clicking a number link reopens the
 * record's source form, chosen by its datasource, after a view permission check.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hcdm.formplugin.adjapprbill.AdjApprovalFormUtils;
import kd.swc.hcdm.formplugin.adjfile.sidebar.FileSideMulListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SalaryAdjFileQueryListPlugin extends SWCDataBaseList {

    /**
     * The constant LOGGER.
     */
    private static final Log LOGGER = LogFactory.getLog(FileSideMulListPlugin.class);

    /**
     * Before binding data, stamp the effective date (bsed) into the label control
     * and adjust the panel margin when requested.
     *
     * @param eventObject the event object (unused beyond delegation)
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // bsed arrives as a String custom parameter from whoever opened this list and is shown
        // as-is in the labelap label; a non-String value would fail the cast.
        String bsed = (String) getView().getFormShowParameter().getCustomParam("bsed");
        // set effective period
        Label stateLabel = (Label) this.getView().getControl("labelap");
        stateLabel.setText(bsed);
        // adjust panel margin
        Style style = new Style();
        // A missing LAST_FLEX parameter counts as false and leaves the panel untouched; only an
        // explicit true sends the 8px top, 20px left, 0px bottom margin to flexpanelap2.
        Boolean lastFlex = (Boolean) this.getView().getFormShowParameter().getCustomParam("LAST_FLEX");
        if (null != lastFlex && lastFlex) {
            Margin margin = new Margin();
            margin.setBottom("0px");
            margin.setLeft("20px");
            margin.setTop("8px");
            style.setMargin(margin);
            Map<String, Object> control = new HashMap<>();
            // The style is passed to updateControlMetadata under the key "s" of the control
            // metadata map.
            control.put("s", style.getStyle());
            this.getView().updateControlMetadata("flexpanelap2", control);
        }
    }

    /**
     * Before package data.
     *
     * @param eventObject the event
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent eventObject) {
        // These are the rows of the page about to be packaged, and the map built from them covers
        // only these rows.
        DynamicObjectCollection rows = eventObject.getPageData();
        // Summary and privacy views lack salaryadjrsn, so the grade/rank lookup would fail on
        // them; the cache is then cleared, so no names of an earlier page on this thread show.
        if (isOpenSummaryOrPrivacy(rows)) {
            GlobalParam.set("GRADE_AND_RANK_CACHE_KEY", null);
            return;
        }
        // Maps a record id to whether rank is used and is supplied by the opener. The grade/rank
        // branch of getSalRecordIdToGradeRankNameMap calls get on it, so it must be present
        // whenever such rows are shown.
        Map<Long, Boolean> rankStatusMap = (Map<Long, Boolean>) getView().getFormShowParameter().getCustomParam("rankStatusMap");
        Map<Long, String> salaryRecordIdToGradeRankNameMap = getSalRecordIdToGradeRankNameMap(rows, rankStatusMap);
        LOGGER.info("setSalaryRecordShowParameter salaryRecordIdToGradeRankNameMap={}", JSON.toJSONString(salaryRecordIdToGradeRankNameMap));
        // This replaces the map of the previous page, and packageData looks names up here by row
        // id.
        GlobalParam.set("GRADE_AND_RANK_CACHE_KEY", salaryRecordIdToGradeRankNameMap);
    }

    /**
     * Columns holding ratios, shown as percentages with two decimals.
     */
    private static final Set<String> PERCENT_FORMAT_SET = new HashSet<>();

    static {
        PERCENT_FORMAT_SET.add("salarypercent");
        PERCENT_FORMAT_SET.add("salaryseeprate");
    }

    /**
     * Columns shown as plain numbers with two decimals.
     */
    private static final Set<String> DECIMAL_FORMAT_SET = new HashSet<>();

    static {
        DECIMAL_FORMAT_SET.add("suggestminrange");
        DECIMAL_FORMAT_SET.add("suggestmaxrange");
        DECIMAL_FORMAT_SET.add("actualrange");
    }

    /**
     * Package data.
     * Format scale field and so on.
     *
     * @param packageDataEvent callback parameter class
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // Each call covers one cell, and the column descriptor tells which field it is. Several of
        // the checks below are independent, so more than one could set the format value.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) packageDataEvent.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // school type
        if ("schooltype".equals(fieldKey)) {
            // Replaces the cell with the school type name looked up by row id, or with null when
            // the schoolTypeMap parameter is absent.
            packageDataEvent.setFormatValue(setSchoolTypeValue(packageDataEvent.getRowData()));
        }
        // Field of percentage type，just format two decimal places.
        if (PERCENT_FORMAT_SET.contains(fieldKey)) {
            // For example, 0.1234 is shown as 12.34%, because the percent pattern multiplies by
            // 100.
            setGridScaleField(packageDataEvent, fieldKey);
        }
        // Field of Decimal type，just format two decimal places.
        if (DECIMAL_FORMAT_SET.contains(fieldKey)) {
            // For example, 1234.5 is shown as 1234.50, since the pattern has no grouping
            // separator.
            formatScale(packageDataEvent, fieldKey);
        }

        DynamicObject rowData = packageDataEvent.getRowData();
        if ("amountstdrange".equals(fieldKey)) {
            // beforePackageData fills this map for the current page. It is null on summary or
            // privacy views, and then the cell keeps its default value.
            Map<Long, String> amountStdRangeMap = (Map<Long, String>) GlobalParam.get("GRADE_AND_RANK_CACHE_KEY");
            if (amountStdRangeMap != null && amountStdRangeMap.size() > 0) {
                LOGGER.info("packageData amountstdrange is {}", JSON.toJSONString(amountStdRangeMap));
                long salaryRecordId = rowData.getLong("id");
                // A row with no entry in the map, such as one whose attribution type matched
                // neither branch, gets a null format value.
                packageDataEvent.setFormatValue(amountStdRangeMap.get(salaryRecordId));
            }
        }
    }

    /**
     * Method of setting field formatValue.
     *
     * @param packageDataEvent packageDataEvent
     * @param filed            filed
     */
    private void formatScale(PackageDataEvent packageDataEvent, String filed) {
        // Reads the raw property value from the row without conversion; a null or non-BigDecimal
        // value returns early and keeps the default display.
        Object value = ((IDataEntityProperty) packageDataEvent.getRowData().getDataEntityType().getProperties().get(filed)).getValueFast(packageDataEvent.getRowData());
        if (!(value instanceof BigDecimal)) {
            return;
        }
        BigDecimal bigValue = (BigDecimal) value;
        StringBuilder format = new StringBuilder("#0.00");
        // DecimalFormat rounds half-even, so 2.345 becomes 2.34 and 2.355 becomes 2.36.
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        String str = myFormat.format(bigValue);
        packageDataEvent.setFormatValue(str);
    }

    /**
     * Method of setting school type field.
     *
     * @param obj DynamicObject
     * @return value
     */
    private String setSchoolTypeValue(DynamicObject obj) {
        // The opener supplies schoolTypeMap keyed by row id; a missing map and a missing id both
        // yield null.
        Map<Long, String> schoolTypeParam =
                (Map<Long, String>) getView().getFormShowParameter().getCustomParam("schoolTypeMap");
        if (null == schoolTypeParam) {
            return null;
        }
        LOGGER.info("-----SalaryAdjFileQueryListPlugin.setSchoolTypeValue{}", schoolTypeParam.get(obj.getLong("id")));
        return schoolTypeParam.get(obj.getLong("id"));
    }

    /**
     * Method of setting scale style.
     *
     * @param packageDataEvent packageDataEvent
     * @param filed            field
     */
    private void setGridScaleField(PackageDataEvent packageDataEvent, String filed) {
        Object value = ((IDataEntityProperty) packageDataEvent.getRowData().getDataEntityType().getProperties().get(filed)).getValueFast(packageDataEvent.getRowData());
        if (!(value instanceof BigDecimal)) {
            return;
        }
        BigDecimal bigValue = (BigDecimal) value;
        String str = getScaleFormatValue(bigValue);
        packageDataEvent.setFormatValue(str);
    }

    /**
     * Method of formatting field.
     *
     * @param bigValue BigDecimal
     * @return format value
     */
    private String getScaleFormatValue(BigDecimal bigValue) {
        // The % suffix makes DecimalFormat multiply by 100 before rounding to two places, so 0.05
        // becomes 5.00%.
        StringBuilder format = new StringBuilder("0.00%");
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        String str = myFormat.format(bigValue);
        return str;
    }

    /**
     * Adapts the given salary records to
     * salary-record-id(key)/grade+rank-amount-std-range-name(value).
     *
     * @param salaryRecordList a list of salary-record.
     * @param rankStatusMap    salary-record-id to whether rank is used
     * @return Map<Long, String>
     */
    public static Map<Long, String> getSalRecordIdToGradeRankNameMap(DynamicObjectCollection salaryRecordList, Map<Long, Boolean> rankStatusMap) {
        // Depends only on its arguments, not on the view. Besides building the map, it writes the
        // source bill number into each page row's number field.
        List<String> matchGradeRankRelList = new ArrayList<>(10);
        List<String> amountStdRangeList = new ArrayList<>(10);
        // Duplicate row ids collapse into one set entry, so each record is queried once.
        Set<Long> salaryRecordIdSet = salaryRecordList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        QFilter[] qFilter = {new QFilter("id", "in", salaryRecordIdSet)};
        SWCDataServiceHelper adjRecordHelper = new SWCDataServiceHelper("hcdm_salaryadjrecord");
        // get row data
        DynamicObject[] adjRecordArray = adjRecordHelper.query("id, salargrel, amountstdrange, salaryadjrsn,datasource,bussinessid,initdatasource,initbatch", qFilter);
        Map<Long, String> idToLinkName = getDataSrcNumber(adjRecordArray);

        // Gathers all non-empty salargrel and amountstdrange strings, so the helper resolves grade
        // and rank names for the whole page in two batch calls rather than once per row.
        for (DynamicObject salaryRecord : adjRecordArray) {
            String matchGradeRankRel = salaryRecord.getString("salargrel");
            if (StringUtils.isNotEmpty(matchGradeRankRel)) {
                matchGradeRankRelList.add(matchGradeRankRel);
            }
            String amountStdRange = salaryRecord.getString("amountstdrange");
            if (StringUtils.isNotEmpty(amountStdRange)) {
                amountStdRangeList.add(amountStdRange);
            }
        }

        GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelList);
        GradeAndRankNameEntity amountStdRangeGradeAndRankNameEntity =
                GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeList);

        // Collectors.toMap throws IllegalStateException on a repeated key; the ids here come from
        // a query on the primary id, so each appears once.
        Map<Long, DynamicObject> adjRecordMap =
                Arrays.stream(adjRecordArray).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));

        Map<Long, String> salaryRecordIdToGradeRankNameMap = new HashMap<>(16);
        for (DynamicObject salaryRecord : salaryRecordList) {
            Long salaryRecordId = salaryRecord.getLong("id");
            // Attribution type and calctype are read from the page row, while salargrel is read
            // from the queried record below.
            String attriButionType = salaryRecord.getString("salaryadjrsn.attributiontype");
            String calcType = salaryRecord.getString("calctype");
            // Decision-type rows, and adjustment-type rows calculated by grade and rank, derive
            // their range from salargrel. Other adjustment-type rows use the stored amountstdrange
            // text. Any other attribution type, including null, gets no map entry.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attriButionType) || (CalcType.GRADE_RANK.getCode().equals(calcType) && AdjAttributionType.ADJATTRTYPE.getCode().equals(attriButionType))) {
                // Null when the map lacks this id; it is passed on unchanged to the helper.
                Boolean isUseRank = rankStatusMap.get(salaryRecordId);
                DynamicObject adjRecordDy = adjRecordMap.get(salaryRecordId);
                if (adjRecordDy != null) {
                    String matchGradeRankRel = adjRecordDy.getString("salargrel");
                    if (StringUtils.isNotEmpty(matchGradeRankRel)) {
                        // The range entity is serialized to JSON because
                        // formatGradeAndRankRangeName takes the range as text, the same form as
                        // the stored amountstdrange used in the other branch.
                        AmountStdRangeEntity amountStdRangeEntity =
                                GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(matchGradeRankRel, isUseRank, gradeAndRankNameEntity);
                        // get amountstd name when adjustment
                        String amountStdRangeName =
                                GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                        salaryRecordIdToGradeRankNameMap.put(salaryRecordId, amountStdRangeName);
                    }
                }

            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attriButionType)) {
                // Read from the page row, while the names for it were resolved from the queried
                // records' amountstdrange values.
                String amountStdRange = salaryRecord.getString("amountstdrange");
                if (StringUtils.isNotEmpty(amountStdRange)) {
                    // get amountstd name when salary adjustment
                    String amountStdRangeName =
                            GradeAndRankNameHelper.formatGradeAndRankRangeName(amountStdRange, amountStdRangeGradeAndRankNameEntity);
                    salaryRecordIdToGradeRankNameMap.put(salaryRecordId, amountStdRangeName);
                }
            }
            // get link of source bill
            if (MapUtils.isNotEmpty(idToLinkName)) {
                DynamicObject adjSelRecord = adjRecordMap.get(salaryRecord.getLong("id"));
                if (ObjectUtils.isNotEmpty(adjSelRecord)) {
                    Long key = adjSelRecord.getLong("bussinessid");
                    // Data source "1" links through the init batch, while the others use the
                    // business id, matching how getDataSrcNumber keyed its ids. A null datasource
                    // uses the business id.
                    if ("1".equals(adjSelRecord.getString("datasource"))) {
                        key = adjSelRecord.getLong("initbatch");
                    }

                    // A key absent from idToLinkName sets number to null.
                    salaryRecord.set("number", idToLinkName.get(key));
                }
            }
        }
        return salaryRecordIdToGradeRankNameMap;
    }

    /**
     * Click the grid source number to open the detail page of the original billData
     *
     * @param args Hyperlink objects
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the number column is handled. The default hyperlink behavior is cancelled before
        // any lookup, so it stays cancelled even when nothing opens.
        if (StringUtils.isNotBlank(fieldName) && fieldName.equals("number")) {
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The focused row's primary key is the salary adjustment record id.
            Long pkId = (Long) billList.getFocusRowPkId();

            SWCDataServiceHelper adjRecordHelper = new SWCDataServiceHelper("hcdm_salaryadjrecord");
            // get row data
            DynamicObject adjRecord = adjRecordHelper.queryOne("id,datasource,bussinessid,salaryadjrsn,salaryadjrsn.attributiontype,initbatch", new QFilter[]{new QFilter("id", "=", pkId)});
            if (ObjectUtils.isEmpty(adjRecord)) {
                return;
            }
            String datasource = adjRecord.getString("datasource");
            Long bussinessid = adjRecord.getLong("bussinessid");
            // Datasource 1 opens the init task form by initbatch, 2 opens the single-candidate
            // bill in view mode by bussinessid, and 3 opens the approval form built by
            // AdjApprovalFormUtils. Any other value opens nothing.
            if ("1".equals(datasource)) {
                if (!hasPerm("22/9TRQ536NA", "hric_inittaskform")) {
                    return;
                }
                FormShowParameter formShow = new FormShowParameter();
                formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShow.setFormId("hric_inittaskform");
                formShow.setParentPageId(getView().getPageId());
                formShow.setCaption(ResManager.loadKDString("定调薪记录执行", "SalaryAdjFileQueryListPlugin_1", "swc-hcdm-formplugin", new Object[0]));
                formShow.setCustomParam("id", adjRecord.getLong("initbatch"));
                // The page id joins the current page id with the record id, giving each record its
                // own tab page id.
                formShow.setPageId(getView().getPageId() + pkId);
                this.getView().showForm(formShow);
            } else if ("2".equals(datasource)) {
                if (!hasPerm("0VO5EV13=I9W", "hcdm_singlecandsetsalappl")) {
                    return;
                }
                BillShowParameter formShow = new BillShowParameter();
                formShow.setStatus(OperationStatus.VIEW);
                formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShow.setParentPageId(getView().getPageId());
                formShow.setPageId(getView().getPageId() + pkId);
                formShow.setFormId("hcdm_singlecandsetsalappl");
                formShow.setPkId(bussinessid);
                formShow.setCustomParam("datasource", "adjrecordview");
                this.getView().showForm(formShow);
            } else if ("3".equals(datasource)) {
                if (!hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill")) {
                    return;
                }
                FormShowParameter formShow = AdjApprovalFormUtils.createApprovalForm(getView(), bussinessid);
                this.getView().showForm(formShow);
            }
        }
    }

    /**
     * Permission check.
     *
     * @param appId application ID
     * @param entity entity ID
     * @return hasViewPermission
     */
    private boolean hasPerm(String appId, String entity) {
        // Checks one fixed permission item for the given app and entity. On failure, the error
        // notification names the display name of hcdm_singlecandsetsalappl and the method returns
        // false.
        boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm(appId, entity, "47150e89000000ac");
        if (!hasViewPermssion) {
            String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION.getMsg(new Object[]{entityDescName}));
            LOGGER.info("hasPerm is :", "false");
            return false;
        } else {
            LOGGER.info("hasPerm is :", "true");
            return true;
        }
    }

    /**
     * Groups the records by data source and batch queries the source bill numbers.
     *
     * @param adjRecordArray Adjust Row Data
     * @return Source BillNo
     */
    private static Map<Long, String> getDataSrcNumber(DynamicObject[] adjRecordArray) {
        // Keys are source ids, initbatch for datasource 1 and bussinessid otherwise, and values
        // are the source bill numbers; ids from all sources share this one map.
        Map<Long, String> resultMap = new HashMap<>(16);
        Map<String, List<Long>> dsToRecordMap = new HashMap<>(16);

        if (ArrayUtils.isNotEmpty(adjRecordArray)) {
            // Groups source ids by datasource. Blank datasources are dropped, as are values not
            // found within the text "1,2,3".
            Arrays.stream(adjRecordArray)
                    .filter(obj -> StringUtils.isNotBlank(obj.getString("datasource"))
                            && "1,2,3".contains(obj.getString("datasource")))
                    .forEach(obj -> {
                        String datasource1 = obj.getString("datasource");
                        List<Long> ids1 = dsToRecordMap.computeIfAbsent(datasource1, key -> new ArrayList<>(10));
                        if (datasource1.equals("1")) {
                            ids1.add(obj.getLong("initbatch"));
                        } else {
                            ids1.add(obj.getLong("bussinessid"));
                        }
                    });
        }

        // Runs one batch query per datasource: init tasks by name, and the two bill types by
        // billno. With no records, the map stays empty.
        for (Map.Entry<String, List<Long>> subMap : dsToRecordMap.entrySet()) {
            String datasource = subMap.getKey();
            List<Long> ids = subMap.getValue();
            if (datasource.equals("1")) {
                getNumberById("name", "hric_inittask", ids, resultMap);
            } else if (datasource.equals("2")) {
                getNumberById("billno", "hcdm_singlecandsetsalappl", ids, resultMap);
            } else if (datasource.equals("3")) {
                getNumberById("billno", "hcdm_adjapprbill", ids, resultMap);
            }
        }

        return resultMap;
    }

    /**
     * Query util by idList
     * @param fileName query fileName
     * @param entityType entityType
     * @param ids query ID
     * @param resultMap Result Map
     */
    private static void getNumberById(String fileName, String entityType, List<Long> ids, Map<Long, String> resultMap) {
        SWCDataServiceHelper adjRecordHelper = new SWCDataServiceHelper(entityType);
        // get row data
        DynamicObject[] dynamicObjects = adjRecordHelper.query("id," + fileName, new QFilter[]{new QFilter("id", "in", ids)});
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject obj : dynamicObjects) {
                resultMap.put(obj.getLong("id"), obj.getString(fileName));
            }
        }
    }

    /**
     * Set defaults filter, order by bsed desc, standarditem.id desc.
     *
     * @param event Set filter events
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Only the sort order is set, newest bsed first and then standarditem id descending; no
        // filter condition is added.
        event.setOrderBy("bsed desc,standarditem.id desc");
    }

    /**
     * Whether any row lacks the salaryadjrsn property (summary or privacy view).
     *
     * @param rows rows list of dynamicObject
     * @return true if a row has no salaryadjrsn property
     */
    private boolean isOpenSummaryOrPrivacy(DynamicObjectCollection rows) {
        // Stops at the first row whose type lacks salaryadjrsn. An empty page returns false, so
        // the map is then built from no rows.
        for (DynamicObject pageData : rows) {
            if (!pageData.getDynamicObjectType().getProperties().tryGetValue("salaryadjrsn", new RefObject())) {
                return true;
            }
        }
        return false;
    }
}
