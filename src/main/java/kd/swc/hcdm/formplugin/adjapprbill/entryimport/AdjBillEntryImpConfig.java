/*
 * Holds the state of one adjustment detail Excel import: batch sizes, parsed header and data rows,
 * a bounded queue of parsed rows, row counters, timing, the error log path, exception text and
 * cached matching results. The class is Serializable because the progress page reads it back from
 * the app cache as a Base64 string, and then renders counters, elapsed time and getProgress from
 * it. Fields change only through plain setters, with no synchronization. Whoever fills it must
 * keep totalRows and dealRows consistent for the percentage to mean anything.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * @Description 调整明细导入导出参数类
 */
public class AdjBillEntryImpConfig implements Serializable {

    /**
     * 调整明细一次导入数量
     */
    public static final int BATCH_IMPORT_SIZE = 10000;

    /**
     * 一次持久化到数据库语句的数据量
     */
    public static final int BATCH_SAVE_SIZE = 1000;

    /**
     * 停止解析excel，并且将消息入队列的值
     */
    public static final int STOP_RESOLVE_SIZE = BATCH_IMPORT_SIZE - BATCH_SAVE_SIZE;
    /**
     * Kept fixed because instances are serialized to Base64 and read back later. Changing it stops
     * values that are already cached from deserializing.
     */
    private static final long serialVersionUID = -5794864523767896422L;
    /**
     * 固定表头占行数
     */
    private Integer fixHeadHeight = 3;

    /**
     * excel表头
     */
    private List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);

    /**
     * excle数据行
     */
    private List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);

    /**
     * 解析数据的内存队列，容量为1w条记录
     */
    private LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>(BATCH_IMPORT_SIZE);

    /**
     * 页面传递进来的参数
     */
    private Map<String, Object> param;

    /**
     * The progress page measures elapsed time from this value. When it is null, the page uses the
     * current time, so the elapsed time shows as zero.
     */
    private Date startTime;

    /**
     * Once this is set, the progress page shows 100 percent whatever the row counters say.
     */
    private Date endTime;

    /**
     * 总行数
     */
    private int totalRows = 0;

    /**
     * 已处理行数
     */
    private int dealRows = 0;

    /**
     * 成功条数
     */
    private int successRows = 0;

    /**
     * 失败行数
     */
    private int failRows = 0;

    /**
     * 等待导入行数
     */
    private int waitRows = 0;

    /**
     * 是否已经开始解析excel
     */
    private boolean resolveBegin = false;

    /**
     * 是否已经完成解析excel数据
     */
    private boolean resolveEnd = false;

    /**
     * excel模板导入，进度条handler
     */
    private ProgressHandler handler = new ProgressHandler(0, null);

    /**
     * 错误日志文件路径
     */
    private String errorLogFileUrl;

    /**
     * 基础资料字段匹配结果
     */
    private Map<String, Map<String, List<DynamicObject>>> baseDataMap;

    /**
     * 调整明细主键与excel中行号的匹配关系
     */
    private Map<Long, Integer> entryPkValueToExcelRowIndex = new HashMap<>(16);

    /**
     * 标准薪酬表集合
     */
    private Map<Long, DynamicObject> stdTableDynMap = new HashMap<>(16);

    /**
     * 标准薪酬表匹配结果
     */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> stdTableMatchResult;

    /**
     * 职等职级匹配结果
     */
    private Map<Integer, Map<String, Object>> gradeRankMap;

    /**
     * 调薪频率匹配结果
     */
    private Map<Integer, Map<String, Object>> frequencyDataMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * KDBizException 异常信息
     */
    private String kdBizExceptionMsg = null;

    /**
     * 权限参数
     */
    private QFilter[] adjFilePermissionFilter = null;

    /**
     * Non-blank text is shown on the progress page only after the import finishes.
     */
    public String getKdBizExceptionMsg() {
        return kdBizExceptionMsg;
    }

    public void setKdBizExceptionMsg(String kdBizExceptionMsg) {
        this.kdBizExceptionMsg = kdBizExceptionMsg;
    }

    /**
     * Keeps a reference to the page parameter map. Every other field keeps its declared default.
     */
    public AdjBillEntryImpConfig(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * Leaves param null. Every other field keeps its declared default.
     */
    public AdjBillEntryImpConfig() {
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    /**
     * The queue is bounded at BATCH_IMPORT_SIZE (10000) entries. With LinkedBlockingQueue, put
     * blocks and offer returns false once it is full. STOP_RESOLVE_SIZE works out to 10000 - 1000
     * = 9000.
     */
    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    /**
     * Replacing the queue also replaces its capacity bound.
     */
    public void setDataQueues(LinkedBlockingQueue<Map<Integer, String>> dataQueues) {
        this.dataQueues = dataQueues;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * This is the denominator of getProgress. A value of 0 keeps the progress at 0.
     */
    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    /**
     * This is the numerator of getProgress.
     */
    public int getDealRows() {
        return dealRows;
    }

    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    /**
     * When this is above 0 at the end of the import, the progress page reveals the link to the
     * error log file.
     */
    public int getFailRows() {
        return failRows;
    }

    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    public ProgressHandler getHandler() {
        return handler;
    }

    public void setHandler(ProgressHandler handler) {
        this.handler = handler;
    }

    public boolean isResolveBegin() {
        return resolveBegin;
    }

    /**
     * Defaults to false.
     */
    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    /**
     * Defaults to false.
     */
    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public Integer getFixHeadHeight() {
        return fixHeadHeight;
    }

    public void setFixHeadHeight(Integer fixHeadHeight) {
        this.fixHeadHeight = fixHeadHeight;
    }

    /**
     * The progress page turns this path into a full attachment URL for download. A blank value
     * produces an error notification instead.
     */
    public String getErrorLogFileUrl() {
        return errorLogFileUrl;
    }

    public void setErrorLogFileUrl(String errorLogFileUrl) {
        this.errorLogFileUrl = errorLogFileUrl;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(List<Map<Integer, String>> dataRow) {
        this.dataRow = dataRow;
    }

    public Map<String, Map<String, List<DynamicObject>>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    /**
     * Maps an adjustment entry's primary key to the Excel row it came from. It starts as an empty
     * map, not null.
     */
    public Map<Long, Integer> getEntryPkValueToExcelRowIndex() {
        return entryPkValueToExcelRowIndex;
    }

    public void setEntryPkValueToExcelRowIndex(Map<Long, Integer> entryPkValueToExcelRowIndex) {
        this.entryPkValueToExcelRowIndex = entryPkValueToExcelRowIndex;
    }

    public Map<Long, Map<Long, SalaryStdMatchResultNew>> getStdTableMatchResult() {
        return stdTableMatchResult;
    }

    public void setStdTableMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> stdTableMatchResult) {
        this.stdTableMatchResult = stdTableMatchResult;
    }

    public Map<Integer, Map<String, Object>> getGradeRankMap() {
        return gradeRankMap;
    }

    public void setGradeRankMap(Map<Integer, Map<String, Object>> gradeRankMap) {
        this.gradeRankMap = gradeRankMap;
    }

    /**
     * Unlike gradeRankMap, stdTableMatchResult and baseDataMap, this map is created empty, so it
     * is not null before the setter is used.
     */
    public Map<Integer, Map<String, Object>> getFrequencyDataMap() {
        return frequencyDataMap;
    }

    public void setFrequencyDataMap(Map<Integer, Map<String, Object>> frequencyDataMap) {
        this.frequencyDataMap = frequencyDataMap;
    }

    /**
     * Defaults to null until set.
     */
    public QFilter[] getAdjFilePermissionFilter() {
        return adjFilePermissionFilter;
    }

    public void setAdjFilePermissionFilter(QFilter[] adjFilePermissionFilter) {
        this.adjFilePermissionFilter = adjFilePermissionFilter;
    }

    /**
     * When the import ends with both successRows and failRows at 0 or below, the progress page
     * reports totalRows as the failed count.
     */
    public int getSuccessRows() {
        return successRows;
    }

    public void setSuccessRows(int successRows) {
        this.successRows = successRows;
    }

    public int getWaitRows() {
        return waitRows;
    }

    public void setWaitRows(int waitRows) {
        this.waitRows = waitRows;
    }

    public Map<Long, DynamicObject> getStdTableDynMap() {
        return stdTableDynMap;
    }

    public void setStdTableDynMap(Map<Long, DynamicObject> stdTableDynMap) {
        this.stdTableDynMap = stdTableDynMap;
    }

    /**
     * Returns an integer percentage of processed rows, truncated toward zero. For example, 250 of
     * 1000 gives 25, and 999 of 1000 gives 99. The value only reaches 100 when dealRows equals
     * totalRows. It goes above 100 if dealRows exceeds totalRows.
     */
    public int getProgress() {
        // Guards against division by zero before the total row count is known.
        if (this.getTotalRows() == 0) {
            return 0;
        } else {
            // Multiplying before dividing keeps integer precision; for example, 100 * 3 / 8 = 37,
            // while 3 / 8 * 100 = 0. The product 100 * dealRows must stay within int range, which
            // holds up to about 21.4 million processed rows.
            return 100 * this.getDealRows() / this.getTotalRows();
        }
    }
}
