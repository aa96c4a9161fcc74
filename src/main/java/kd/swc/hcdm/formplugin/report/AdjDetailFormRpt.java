/*
 * Runs the salary adjustment detail report form. Queries are allowed only after a certificate
 * count check, the inherited verification and a check that no export is in progress. The form also
 * swaps in a custom list control and trims and reorders the filter grid to the configured "more
 * filter" fields. After each page of rows loads, processRowData builds lookups once (school type
 * names from two databases, grade/rank names, item rank flags) and then rewrites each row's school
 * type and amount standard range text. packageData formats percent, range and amount cells, and
 * beforeDoOperation cancels operations when rights are missing and blocks export while the page
 * cache flag "isExporting" is "1", a flag verifyQuery also reads.
 */
package kd.swc.hcdm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.report.AdjDetailRptHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.formplugin.report.control.AdjDetailRptList;
import kd.swc.hsbp.business.report.RptShowNodeHelper;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 定调薪明细报表
 */
public class AdjDetailFormRpt extends AdjRptFormPlugin {
    private static final Log logger = LogFactory.getLog(AdjDetailFormRpt.class);
    private static final String PAGE_QUERY = "hcdm_adjrecordrptqentity";
    /**
     * Route to the hcdm database, used by the first query in schoolType.
     */
    private static final DBRoute ROUETE_HCDM = new DBRoute("hcdm");
    /**
     * Algorithm key passed with the first schoolType query.
     */
    private static final String ALGO_KEY = "QueryServiceHelper.";
    /**
     * Form number used to evict cached metadata and to load this report's show-node settings.
     */
    private static final String FORM_ID = "hcdm_adjdetailreport";


    /**
     * Checks run in order and stop at the first failure: the certificate count, then the inherited
     * verification, then the export flag in the page cache. A cached value of exactly "1" blocks
     * the query with a notification. Any other value, including none, lets it run.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        if(!AdjFileCertCommonHelper.verifyCertCount(this.getView())){
            return false;
        }
        boolean originalVerify=originalVerify(queryParam);
        if(!originalVerify)
        {
            return false;
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String isExporting = (String)pageCache.get("isExporting", String.class);
        if (SWCStringUtils.equals(isExporting, "1")) {
            this.getView().showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。", "AdjDetailFormRpt_4", "swc-hcdm-formplugin", new Object[0]));
            return false;
        }
        return true;

    }

    /**
     * Only the "reportlistap" key gets its control replaced with the custom list built by
     * buildCustomerReport. Every other key keeps whatever the parent set. The key is registered as
     * a custom control in initialize.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();

        switch (key) {
            case "reportlistap":
                AdjDetailRptList control = buildCustomerReport();
                args.setControl(control);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize() {
        // Registering the key as a custom control is what routes it through onGetControl.
        this.getView().addCustomControls(new String[]{"reportlistap"});
        // Evicts this form's cached entity type so its metadata is loaded fresh.
        EntityMetadataCache.removeDataEntityTypeLocalCache(FORM_ID);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        // The filter grid's fields come from the report's query entity rather than the form
        // itself.
        filterGrid.setEntityNumber("hcdm_adjrecordrptqentity");
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.setHasSettingRow(false);
        // Sets the HR entity number, permission item id and parent F7 property as custom
        // parameters on this view's show parameter.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_adjrecordrptqentity");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "hcdm_decadjrelperson.adminorg");
    }

    /**
     * Edits the grid's filter column list in place. Only columns whose fieldName matches a show
     * node's query field are kept. Each kept column gets its caption from the node's more-filter
     * name, or the node name when that is empty. The columns are then reordered by
     * morefilterindex. Example: nodes a (more-filter name "A1") and b (empty more-filter name,
     * name "B") leave column a captioned "A1", column b captioned "B", and every other column
     * removed.
     */
    @Override
    protected void formatFilterGrid() {
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        List<RptShowNodeVo> rptShowNodeVos = RptShowNodeHelper.getMoreFilterNodes(FORM_ID);
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        Map<String, String> moreFilterMap = Maps.newHashMapWithExpectedSize(16);
        if (!SWCListUtils.isEmpty(rptShowNodeVos)) {
            // Nodes with an empty query field are skipped. Collectors.toMap throws
            // IllegalStateException if two nodes share a query field.
            moreFilterMap = (Map)rptShowNodeVos.stream().filter((vo) -> {
                return StringUtils.isNotEmpty(vo.getQueryField());
            }).collect(Collectors.toMap(RptShowNodeVo::getQueryField, (val) -> {
                return StringUtils.isEmpty(val.getMoreFilterName()) ? val.getName() : val.getMoreFilterName();
            }));
        }

        // Removing through the iterator lets columns be dropped while walking the same list that
        // is later sorted.
        Iterator iterator = fieldColumns.iterator();

        while(iterator.hasNext()) {
            Map<String, Object> map = (Map)iterator.next();
            String fieldName = (String)map.get("fieldName");
            if (!moreFilterMap.containsKey(fieldName)) {
                iterator.remove();
            } else {
                map.put("fieldCaption", moreFilterMap.get(fieldName));
            }
        }

        DynamicObject[] dynamicObjects = RptShowNodeHelper.queryRptShowNodeDyns(FORM_ID);
        // The order list holds only nodes flagged as more filters, ascending by morefilterindex,
        // mapped to their query fields.
        List<String> orderResult = (List)Arrays.stream(dynamicObjects).filter((rptShowNode) -> {
            //更多筛选项
            return rptShowNode.getBoolean("ismorefilter");
        }).sorted(Comparator.comparingInt((rptShowNode) -> {
            //筛选排序
            return rptShowNode.getInt("morefilterindex");
        })).map((rptShowNode) -> {
            return rptShowNode.getString("queryfield");
        }).collect(Collectors.toList());
        sort(orderResult, fieldColumns);
    }

    /**
     * Stable in-place sort. Fields found in sortList come first, in sortList order, and the rest
     * follow in their existing order. A found index i becomes size - i, an unfound one stays -1,
     * and the comparator returns io2 - io1. Example: sortList [x, y] with target [z, y, x] (size
     * 3) gives x=3, y=2, z=-1, so the result is [x, y, z].
     */
    public static void sort(List<String> sortList, List<Map<String, Object>> targetList) {
        targetList.sort((o1, o2) -> {
            int io1 = sortList.indexOf(o1.get("fieldName"));
            int io2 = sortList.indexOf(o2.get("fieldName"));
            if (io1 != -1) {
                io1 = targetList.size() - io1;
            }

            if (io2 != -1) {
                io2 = targetList.size() - io2;
            }

            return io2 - io1;
        });
    }

    @Override
    protected FormShowParameter getScmFormShowParameter() {
        // Opens the display scheme form as a modal. The chosen scheme's id becomes the pk only
        // when a scheme is selected; otherwise the form opens without one.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcdm_detaildisplay");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject schemeObj = (DynamicObject)this.getModel().getValue("displayscheme");
        if (!Objects.isNull(schemeObj)) {
            showParameter.setPkId(schemeObj.getLong("id"));
        }

        return showParameter;
    }

    /**
     * Works in two phases after the inherited processing. Phase one checks the first row's
     * properties to decide which lookups to build, and builds each lookup once for the whole page.
     * Phase two walks every row and rewrites the columns each row actually has. For an empty page
     * the lookups stay empty and the loop does nothing.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowDatas, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowDatas, queryParam);
        // These empty defaults let the row loop run when the first row lacks the columns, so
        // lookups simply miss.
        Map<Long, Map<Long, Boolean>> itemUseRankFlagMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<String>> schoolTypeMap = Maps.newHashMapWithExpectedSize(16);
        GradeAndRankNameEntity gradeAndRankNameEntity = new GradeAndRankNameEntity();
        GradeAndRankNameEntity decGradeAndRankNameEntity = new GradeAndRankNameEntity();

        if (!SWCListUtils.isEmpty(rowDatas) && rowDatas.get(0) != null) {
            DynamicObject rowData = (DynamicObject)rowDatas.get(0);
            if (rowData.containsProperty("hcdm_decadjrelperson.schooltype.name")) {
                long start = System.currentTimeMillis();
                this.schoolType(schoolTypeMap);
                logger.info("processRowData::{}", schoolTypeMap);
                long cost = System.currentTimeMillis() - start;
                logger.info("AdjDetailFormRpt schooltype cost:{}", cost);
            }

            if (rowData.containsProperty("amountstdrange")) {
                long start = System.currentTimeMillis();
                // Non-empty amount standard range strings are collected, duplicates kept, for the
                // adjustment-type name lookup.
                List<String> amountStdRangeList = (List)rowDatas.stream().filter((object) -> {
                    return SWCStringUtils.isNotEmpty(object.getString("amountstdrange"));
                }).map((row) -> {
                    return row.getString("amountstdrange");
                }).collect(Collectors.toList());
                logger.info("processRowData amountStdRangeList:{}", amountStdRangeList);
                gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(amountStdRangeList);
                // Non-empty salargrel values feed the separate decision-type name lookup used in
                // reGradeAndRankName.
                List<String> salargrelList = (List)rowDatas.stream().filter((object) -> {
                    return SWCStringUtils.isNotEmpty(object.getString("salargrel"));
                }).map((row) -> {
                    return row.getString("salargrel");
                }).collect(Collectors.toList());
                logger.info("processRowData salargrelList:{}", salargrelList);
                decGradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(salargrelList);
                // Rank flags are built only alongside the grade/rank lookups, because only the
                // range rewrite uses them.
                itemUseRankFlagMap = this.itemUseRankFlag(rowDatas);
                long cost = System.currentTimeMillis() - start;
                logger.info("AdjDetailFormRpt amountstdrange cost:{}", cost);
            }
        }

        logger.info("processRowData itemUseRankFlagMap:{}", JSONObject.toJSONString(itemUseRankFlagMap));
        long start = System.currentTimeMillis();
        Iterator rowIterator = rowDatas.iterator();
        while(rowIterator.hasNext()) {
            DynamicObject row = (DynamicObject)rowIterator.next();
            // Each row is checked again, so a row without a column is left untouched even if the
            // lookup was built.
            if (row.containsProperty("hcdm_decadjrelperson.schooltype.name")) {
                this.schooltypeToRow(row, schoolTypeMap);
            }

            if (row.containsProperty("amountstdrange")) {
                this.reGradeAndRankName(row, gradeAndRankNameEntity, decGradeAndRankNameEntity, itemUseRankFlagMap);
            }


        }

        long cost = System.currentTimeMillis() - start;
        logger.info("AdjDetailFormRpt amountstdrange  cost :{}", cost);
    }

    /**
     * Looks up by salary standard id, then standard item id. It returns false when either level is
     * missing or empty. Example: with {10: {20: true}}, a row with standard 10 and item 20 gives
     * true, and item 21 gives false.
     */
    private boolean rankToRow(DynamicObject row, Map<Long, Map<Long, Boolean>> itemUseRankFlagMap) {
        Long salaryStdId = row.getLong("salarystd.id");
        Long standardItemId = row.getLong("standarditem.id");
        Map<Long, Boolean> itemUseRankMap = itemUseRankFlagMap.get(salaryStdId);
        if (!SWCObjectUtils.isEmpty(itemUseRankMap) && !SWCObjectUtils.isEmpty(itemUseRankMap.get(standardItemId))) {
            return (Boolean)itemUseRankMap.get(standardItemId);
        }

        return false;
    }

    /**
     * Chooses the rewrite by attribution type. Decision type turns salargrel and the row's rank
     * flag into a range entity, serialises it to JSON and formats it with the decision lookup.
     * Adjustment type formats the stored range text with the adjustment lookup. Any other type
     * leaves the cell as loaded. Exceptions are logged and swallowed, so a failing row keeps its
     * raw value and the remaining rows still run.
     */
    private void reGradeAndRankName(DynamicObject row, GradeAndRankNameEntity gradeAndRankNameEntity, GradeAndRankNameEntity decGradeAndRankNameEntity, Map<Long, Map<Long, Boolean>> itemUseRankFlagMap) {
        String amountstdrange = row.getString("amountstdrange");
        String salargrel = row.getString("salargrel");
        String salaryadjrsnType = row.getString("salaryadjrsn.attributiontype");
        logger.info("processRowData salargrel：{}", salargrel);
        logger.info("processRowData amountstdrange：{}", amountstdrange);
        logger.info("processRowData salaryadjrsnType：{}", salaryadjrsnType);

        try {
            String amountStdRangeName;
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(salaryadjrsnType)) {
                logger.info("processRowData DECATTRTYPE");
                AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(salargrel, this.rankToRow(row, itemUseRankFlagMap), decGradeAndRankNameEntity);
                amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), decGradeAndRankNameEntity);
                row.set("amountstdrange", amountStdRangeName);
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(salaryadjrsnType)) {
                logger.info("processRowData ADJATTRTYPE");
                amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(amountstdrange, gradeAndRankNameEntity);
                row.set("amountstdrange", amountStdRangeName);
            }
        } catch (Exception exc) {
            logger.error("AdjDetailFormRpt error", exc);
        }

    }

    /**
     * Names are looked up by the row's relpersonid and joined with commas, e.g. ["A", "B"] becomes
     * "A,B". With no names the cell keeps its loaded value.
     */
    private void schooltypeToRow(DynamicObject row, Map<Long, List<String>> schoolTypeMap) {
        List<String> names = (List)schoolTypeMap.get(row.getLong("relpersonid"));
        if (!SWCListUtils.isEmpty(names)) {
            String name = StringUtils.join(names, ",");
            if (SWCStringUtils.isNotEmpty(name)) {
                row.set("hcdm_decadjrelperson.schooltype.name", name);
            }
        }

        // A cell holding the literal text "[]" is replaced by a single space so it renders blank.
        if (row.containsProperty("hcdm_decadjrelperson.schooltype.name") && SWCStringUtils.equals("[]", row.getString("hcdm_decadjrelperson.schooltype.name"))) {
            row.set("hcdm_decadjrelperson.schooltype.name", " ");
        }

    }

    /**
     * Groups standard item ids by salary standard id across all rows, keeping duplicates. Example:
     * rows (1,5), (1,6), (2,5) give {1: [5, 6], 2: [5]}. The service returns a flag per standard
     * and item from this map, which rankToRow later reads.
     */
    private Map<Long, Map<Long, Boolean>> itemUseRankFlag(DynamicObjectCollection rowDatas) {
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        SalaryStdApplicationService service = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);
        Iterator rowIterator = rowDatas.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject rowdy = (DynamicObject)rowIterator.next();
            Long salaryStdId = rowdy.getLong("salarystd.id");
            Long standardItemId = rowdy.getLong("standarditem.id");
            List<Long> standardItemIds = (List)stdItemMap.get(salaryStdId);
            if (SWCListUtils.isEmpty(standardItemIds)) {
                // Lists.newArrayList gives a mutable list, so later rows for the same standard can
                // append to it.
                stdItemMap.put(salaryStdId, Lists.newArrayList(new Long[]{standardItemId}));
            } else {
                standardItemIds.add(standardItemId);
            }
        }

        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * Reads every salary school type row from the hcdm route and every enabled school type with
     * status 'C' from the hmp route. It left-joins them on fbasedataid = id and appends each
     * matched name to schoolTypeMap under the first row's fid. The nested try/finally blocks close
     * each DataSet, adding any close failure as suppressed, as try-with-resources would. An
     * Exception at any level is logged and the map keeps what was filled so far; Errors are
     * rethrown past the catches.
     */
    private void schoolType(Map<Long, List<String>> schoolTypeMap) {
        String sql = "SELECT schooltype.fid as id, schooltype.fbasedataid as fbasedataid FROM t_hcdm_salschooltype schooltype";
        String[] strs = new String[]{"id", "fbasedataid"};

        try {
            DataSet rows = SWCDbUtil.queryDataSet(ALGO_KEY, ROUETE_HCDM, sql, new Object[0]);
            Throwable rowsError = null;

            try {
                String queryEmployeeSQL = "SELECT t.fid as id,t.fnumber as number,t.fname as name FROM t_hbss_schooltype t where t.fenable ='1' and t.fstatus = 'C'";
                String[] personStr = new String[]{"number", "name"};

                try {
                    DataSet dateSet = SWCDbUtil.queryDataSet("queryEmployeeSQL", DBRoute.of("hmp"), queryEmployeeSQL, new Object[0]);
                    Throwable dateSetError = null;

                    try {
                        try {
                            // The left join keeps unmatched salary school type rows with a null
                            // name; the empty-name check below skips those.
                            DataSet joinDataSet = rows.leftJoin(dateSet).on("fbasedataid", "id").select(strs, personStr).finish();
                            Throwable joinError = null;

                            try {
                                while(joinDataSet.hasNext()) {
                                    Row row = joinDataSet.next();
                                    // One fid with several base data rows collects several names,
                                    // which schooltypeToRow later joins.
                                    long id = row.getLong("id");
                                    if (!SWCStringUtils.isEmpty(row.getString("name"))) {
                                        List names;
                                        if (SWCObjectUtils.isEmpty(schoolTypeMap.get(id))) {
                                            names = Lists.newArrayListWithExpectedSize(10);
                                            names.add(row.getString("name"));
                                            schoolTypeMap.put(id, names);
                                        } else {
                                            names = (List)schoolTypeMap.get(id);
                                            names.add(row.getString("name"));
                                        }
                                    }
                                }
                            } catch (Throwable joinThrown) {
                                joinError = joinThrown;
                                throw joinThrown;
                            } finally {
                                if (joinDataSet != null) {
                                    if (joinError != null) {
                                        try {
                                            joinDataSet.close();
                                        } catch (Throwable closeError) {
                                            joinError.addSuppressed(closeError);
                                        }
                                    } else {
                                        joinDataSet.close();
                                    }
                                }

                            }
                        } catch (Exception joinException) {
                            logger.error("AdjDetailFormRpt joinDataSet error", joinException);
                        }

                    } catch (Throwable dateSetThrown) {
                        dateSetError = dateSetThrown;
                        throw dateSetThrown;
                    } finally {
                        if (dateSet != null) {
                            if (dateSetError != null) {
                                try {
                                    dateSet.close();
                                } catch (Throwable closeError) {
                                    dateSetError.addSuppressed(closeError);
                                }
                            } else {
                                dateSet.close();
                            }
                        }

                    }
                } catch (Exception dateSetException) {
                    logger.error("AdjDetailFormRpt dateSet error", dateSetException);
                }
            } catch (Throwable rowsThrown) {
                rowsError = rowsThrown;
                throw rowsThrown;
            } finally {
                if (rows != null) {
                    if (rowsError != null) {
                        try {
                            rows.close();
                        } catch (Throwable closeError) {
                            rowsError.addSuppressed(closeError);
                        }
                    } else {
                        rows.close();
                    }
                }

            }
        } catch (Exception rowsException) {
            logger.error("AdjDetailFormRpt rows error", rowsException);
        }

    }


    //多了 pageid
    public void beforeQuery(ReportQueryParam queryParam) {
        ReportView view = (ReportView)this.getView();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Adds this view's page id to the query's custom parameters so it travels with the query.
        customParam.put("pageid", view.getPageId());
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);

        if (!(packageDataEvent.getSource() instanceof ReportColumn) ) {
            return;
        }

        ReportColumn reportColumn = (ReportColumn)packageDataEvent.getSource();
        String fieldKey = reportColumn.getFieldKey();
        if (Sets.newHashSet(new String[]{"salarypercent", "salaryseeprate"}).contains(fieldKey) && reportColumn.getFieldProperty() instanceof DecimalProp) {
            DecimalProp decimalProp = (DecimalProp)reportColumn.getFieldProperty();
            // The column's decimal property is adjusted before the value is formatted.
            AdjDetailRptHelper.updateDecimalProp(decimalProp);
            Object field = packageDataEvent.getRowData().get(fieldKey);
            if (!SWCObjectUtils.isEmpty(field)) {
                NumberFormat num = NumberFormat.getPercentInstance();
                num.setMinimumFractionDigits(2);
                packageDataEvent.setFormatValue(num.format(field));
            } else {
                packageDataEvent.setFormatValue((String)null);
            }
        }

        if (Sets.newHashSet(new String[]{"suggestminrange", "suggestmaxrange", "actualrange"}).contains(fieldKey) && reportColumn.getFieldProperty() instanceof DecimalProp) {
            DecimalProp decimal = (DecimalProp)reportColumn.getFieldProperty();
            AdjDetailRptHelper.updateDecimalProp(decimal);
            StringBuilder format = new StringBuilder("#0.00");
            // DecimalFormat rounds HALF_EVEN by default, and the pattern always prints two
            // decimals, e.g. 0 shows as "0.00".
            DecimalFormat myFormat = new DecimalFormat(format.toString());
            Object field = packageDataEvent.getRowData().get(fieldKey);
            if (field != null) {
                String value = myFormat.format(field);
                packageDataEvent.setFormatValue(value);
            } else {
                packageDataEvent.setFormatValue((String)null);
            }
        }

        if (Sets.newHashSet(new String[]{"amount", "suggestminamount","suggestmaxamount","actualamount"}).contains(fieldKey) && reportColumn.getFieldProperty() instanceof AmountProp) {
            AmountProp amountProp = (AmountProp)reportColumn.getFieldProperty();
            // With no default value and null allowed, an empty amount stays blank instead of
            // turning into zero. A stored zero still shows because zero display is on.
            amountProp.setDefaultValue((Object)null);
            amountProp.setEnableNull(true);
            amountProp.setZeroShow(true);
            Object field = packageDataEvent.getRowData().get(fieldKey);
            if (SWCObjectUtils.isEmpty(field)) {
                packageDataEvent.setFormatValue((String)null);
            }
        }

    }

    /**
     * Prefixes the shown filter text with the display scheme name. An empty name becomes a space
     * so the message placeholder still gets a value.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String displaySchemeName = this.getModel().getDataEntity().getString("displayscheme.name");
        String formatedFilterString = evt.getFormatedFilterString();
        if (SWCStringUtils.isEmpty(displaySchemeName)) {
            displaySchemeName = " ";
        }

        String msg = ResManager.loadKDString("显示方案：{0}；{1}", "AdjDetailFormRpt_1", "swc-hcdm-formplugin", new Object[]{displaySchemeName, formatedFilterString});
        evt.setFormatedFilterString(msg);
    }


    /**
     * Rights are checked first on the form view, then on the list control's view; either failure
     * cancels the operation. Only "exportexcel" gets further checks: it is cancelled while the
     * export flag is "1", or when the user is neither a super user nor holds the export permission
     * item. Other operations keep whatever cancel state the parent set.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        Boolean updateFlag = SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true);
        if (updateFlag) {
            args.setCancel(true);
            logger.info("kd.swc.hcdm.formplugin.report.AdjDetailFormRpt.beforeDoOperation1");
        } else {
            Boolean updateListFlag = SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getControl("reportlistap").getView(), true);
            if (updateListFlag) {
                args.setCancel(true);
                logger.info("kd.swc.hcdm.formplugin.report.AdjDetailFormRpt.beforeDoOperation2");
            } else if ("exportexcel".equals(key)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                String isExporting = (String)pageCache.get("isExporting", String.class);
                if (SWCStringUtils.equals(isExporting, "1")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("正在执行导出操作，请稍后。", "AdjDetailFormRpt_5", "swc-hcdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                long userId = RequestContext.get().getCurrUserId();
                boolean superUser = SWCPermissionServiceHelper.isSuperUser();
                boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W", "hcdm_adjdetailreport", "QXX0021");
                if (!superUser && !hasPermByPermItemNum) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“定调薪明细表”的“导出”权限，请联系管理员。", "AdjDetailFormRpt_6", "swc-hcdm-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // Setting cancel to false explicitly lets the export run even if an earlier
                    // handler, including the parent, had cancelled it.
                    args.setCancel(false);
                }
            }
        }
    }
}
