/*
 * Runs a background import that reads adjustment-bill entry rows from an uploaded Excel workbook
 * and saves them as draft records. execute builds a config from the task parameters, then
 * asyncHandleData starts a reader on a one-thread pool that fills the config's data queue, while
 * the calling thread drains that queue in batches of up to 1000 rows. Each batch is validated,
 * passed to the extension hooks, converted to entities and saved in its own transaction. Row
 * errors collect in the config's progress handler and are finally written into a copy of the
 * source workbook, which is uploaded for download. A snapshot of the counters is cached under the
 * task id after every batch and once more at the end.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.imports.perm.AdjFilePermissionHandler;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AdjBillEntryImpTask extends CommonBizTask {

    private static Log log = LogFactory.getLog(AdjBillEntryImpTask.class);
    /**
     * Static, so the pool is shared by every task instance, and its single thread makes reader
     * jobs from concurrent imports on one node run one after another.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("SWC_HCDM_AdjBillEntryImpTask", 1);
    /**
     * 步骤进度
     */
    private static final String KEY_TASK_PROGRESS = "TaskProgress_{0}";
    /**
     * Operation key that invokeOperate runs for every non-empty converted batch.
     */
    private static String SAVE_DRAFT = "savedraft";
    /**
     * Extension proxy for onImportValidate, with DefaultDecAdjApprSupportPlugin as the default;
     * used only by invalidateSectionPoint.
     */
    private HRPluginProxy<IDecAdjApprExtPlugin> importValidateProxy = HRPlugInProxyFactory.create(
            new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
            "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportValidate", null);
    /**
     * Extension proxy for onImportWriteEntry, with the same default plugin; used only by
     * modifySectionPoint.
     */
    private HRPluginProxy<IDecAdjApprExtPlugin> importWriteEntryProxy = HRPlugInProxyFactory.create(
            new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class,
            "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onImportWriteEntry", null);

    /**
     * Runs the whole import on the task thread: it parses the parameters, publishes the first
     * progress, processes all rows through asyncHandleData and then refreshes the bill's person
     * total, which can only happen once every batch has been saved.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 处理初始化参数
        final AdjBillEntryImpConfig conf = new AdjBillEntryImpConfig(map);
        conf.setStartTime(new Date());
        // Defaults to 1 when the parameter is absent or empty, so the waiting count and progress
        // still have a non-zero total.
        int uploadTotalNum = 1;
        if (ObjectUtils.isNotEmpty(map.get("uploadTotalNum"))) {
            // The parameter must arrive as a numeric String; any other type or text throws here,
            // before any progress is reported.
            uploadTotalNum = Integer.parseInt((String) map.get("uploadTotalNum"));
        }
        log.info("uploadTotalNum is:{}", uploadTotalNum);
        conf.setTotalRows(uploadTotalNum);
        // 获取调薪档案权限过滤条件
        QFilter[] filePermFilter = getAdjFilePermissionFilter();
        // The filter is stored only when the permission handler returns conditions, so an empty
        // result leaves the config's own default in place.
        if (ArrayUtils.isNotEmpty(filePermFilter)) {
            conf.setAdjFilePermissionFilter(filePermFilter);
        }
        // 1、初始化进度条
        setProgress(conf, false);
        // 2、数据读取解析+加工处理
        asyncHandleData(conf);
        // 3、导入完,设置合计人数
        Object billid = conf.getParam().get("billid");
        // Runs only when a bill id was passed, and that id must be a numeric string for parseLong.
        if (ObjectUtils.isNotEmpty(billid)) {
            log.info("AdjBillEntryBizHelper.beforeSetAdjBillTotalPersonNum...");
            DecAdjApprGridHelper.setAdjBillTotalPersonNum(Long.parseLong((String) billid));
            log.info("AdjBillEntryBizHelper.afterSetAdjBillTotalPersonNum...");
        }
    }

    // 异步执行
    private void asyncHandleData(AdjBillEntryImpConfig conf) {
        // 异步读取excel数据
        RequestContext ctx = RequestContext.getOrCreate();
        // Set in the reader's finally block, so it becomes true even when asyncResolveExcel
        // throws; it only lets the idle counter start and does not end the loop by itself.
        AtomicBoolean readerDone = new AtomicBoolean(false);
        // The request context is captured on this thread and copied onto the pool thread so that
        // the reader works under the same user and tenant.
        threadPool.execute(() -> {
            try {
                RequestContext.copyAndSet(ctx);
                AdjBillEntryBizHelper.asyncResolveExcel(conf);
            } finally {
                readerDone.set(true);
            }
        });
        try {
            // 防止死循环
            int timeout = 0;
            LinkedBlockingQueue<Map<Integer, String>> dataQueue = conf.getDataQueues();
            // Loop until the reader has finished and the queue is drained. Once the reader thread
            // has returned, six empty polls in a row (about 12 seconds of 2-second sleeps) end the
            // loop even if it did not mark the end, so a failed reader cannot hang the task.
            while (!conf.isResolveEnd() || !dataQueue.isEmpty()) {
                if (timeout > 5) {
                    break;
                }
                // Example: with 2500 rows queued, the drains below give batches of 1000, 1000 and
                // 500 on successive passes.
                List<Map<Integer, String>> rowdatas = new ArrayList<>(1000);
                if (dataQueue.size() > 0) {
                    timeout = 0;
                    // drainTo moves at most 1000 rows and leaves the rest in the queue for the
                    // next pass.
                    dataQueue.drainTo(rowdatas, 1000);
                    log.info("AdjBillEntryBizHelper.beforeHandleData...");
                    handleData(conf, rowdatas);
                    log.info("AdjBillEntryBizHelper.afterHandleData...");
                    // Counts are cumulative across batches, and the log cache is keyed by row, so
                    // a row with several errors counts once; e.g. 2000 rows dealt with 30 logged
                    // rows gives 1970 successes, and a total of 2500 leaves 500 waiting.
                    conf.setDealRows(conf.getDealRows() + rowdatas.size());
                    conf.setFailRows(conf.getHandler().getLogCache().size());
                    conf.setSuccessRows(conf.getDealRows() - conf.getFailRows());
                    conf.setWaitRows(conf.getTotalRows() - conf.getDealRows());
                    // 当次执行结束时，清除当次使用的缓存，handleData会在当次执行中
                    conf.getFrequencyDataMap().clear();
                    // handleData fills these per-batch maps, and writeLogToHandler reads the
                    // pk-to-row map during the save, so clearing them must stay after handleData.
                    conf.getEntryPkValueToExcelRowIndex().clear();
                    conf.getStdTableDynMap().clear();
                    log.info("AdjBillEntryBizHelper.beforeSetProgress...");
                    setProgress(conf, false);
                    log.info("AdjBillEntryBizHelper.afterSetProgress...");
                } else {
                    log.info("...read...null");
                    // The idle counter only advances once the reader has returned, so a slow
                    // reader is never cut off while it is still working.
                    if (readerDone.get()) {
                        timeout++;
                    }
                    sleep(2);
                }
            }
            // 循环处理数据结束，再写一次帮计算加工类的error信息(如果有)
            log.info("AdjBillEntryBizHelper.beforeSetWriteLog...");
            // 输出错误excel
            writeLog(conf);
            log.info("AdjBillEntryBizHelper.afterSetWriteLog...");
            // Recomputed from the final log cache, which may hold rows from every batch, and the
            // processed count is then reset to total minus failures.
            conf.setFailRows(conf.getHandler().getLogCache().size());
            conf.setDealRows(conf.getTotalRows() - conf.getFailRows());
        } catch (Exception ex) {
            // Catches failures from this loop and from writeLog, and turns them into a user
            // message stored on the config, which the final progress snapshot then carries.
            log.error("AdjBillEntryImpTask.asyncHandleData error:", ex);
            //异步失败信息提示
            conf.setKdBizExceptionMsg(ResManager.loadKDString("导入失败,详情看日志信息,请重试或者联系管理员！",
                    "AdjBillEntryImpTask_8", "swc-hcdm-formplugin"));
        } finally {
            log.info("AdjBillEntryBizHelper.finallyBeforeSetProgress...");
            // Runs on every path with isEnd true, so the task is reported COMPLETED and the final
            // snapshot is cached even after a failure.
            setProgress(conf, true);
            log.info("AdjBillEntryBizHelper.finallyAfterSetProgress...");
        }
    }

    // 当前excel批量导入数据处理
    private void handleData(AdjBillEntryImpConfig conf, List<Map<Integer, String>> handlerDataRows) {
        long startTime = System.currentTimeMillis();
        // The first header map links column index to column key; it is inverted below so that
        // later steps can look up a column index by key.
        Map<Integer, String> colIdToFileMap = conf.getDataHead().get(0);
        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        // Example: {0:"a", 1:"b"} becomes {"a":0, "b":1}; if a key repeats, the later index
        // overwrites the earlier one.
        colIdToFileMap.forEach((key, value) -> {
            Integer previous = colKeyIndexMap.put(value, key);
        });
        String salaryadjrsnType = (String) conf.getParam().get("salaryadjrsnType");
        String property = String.valueOf(conf.getParam().get("property"));
        // The property collection is decoded again for each batch and is shared by validation and
        // conversion.
        DataEntityPropertyCollection propertyCollection = SerializationUtils.deSerializeFromBase64(property);
        // 业务数据校验
        AdjBillEntryBizHelper.validateBizData(salaryadjrsnType, conf, handlerDataRows, colKeyIndexMap, propertyCollection);
        log.info("AdjBillEntryBizHelper.validateBizData use time:{}", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // 调用集成业务需定制的钩子,对数据进行校验
        invalidateSectionPoint(salaryadjrsnType, conf, handlerDataRows, colKeyIndexMap);
        log.info("AdjBillEntryBizHelper.invalidateSectionPoint use time:{}", System.currentTimeMillis() - startTime);


        startTime = System.currentTimeMillis();
        List<DynamicObject> newAdjPersonList = AdjBillEntryBizHelper.convertData(conf, handlerDataRows, propertyCollection);
        log.info("AdjBillEntryBizHelper.convertData use time:{}", System.currentTimeMillis() - startTime);
        // 调用集成业务需定制的钩子,对新增调薪人员、调薪明细数据填充
        startTime = System.currentTimeMillis();
        // Runs before the save, so anything the plugin sets on these records is part of what
        // invokeOperate passes to the operation.
        modifySectionPoint(salaryadjrsnType, conf, newAdjPersonList);
        log.info("AdjBillEntryBizHelper.modifySectionPoint use time:{}", System.currentTimeMillis() - startTime);
        if (CollectionUtils.isNotEmpty(newAdjPersonList)) {
            // 把单据保存到数据库
            startTime = System.currentTimeMillis();
            invokeOperate(SAVE_DRAFT, conf, newAdjPersonList);
            log.info("invokeOperate use time:{}", System.currentTimeMillis() - startTime);
        }
    }

    // 调用操作
    private void invokeOperate(String operationKey, AdjBillEntryImpConfig conf, List<DynamicObject> list) {
        // 开启新事务
        TXHandle tx = TX.requiresNew();
        try {
            // 保存数据到数据库
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption option = OperateOption.create();
            // The variables tell the operation that this is an Excel import, and dyncolname
            // carries the dynamic column names with their prefix stripped.
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("invokeType", "excelImport");
            option.setVariableValue("dyncolname",
                    SerializationUtils.serializeToBase64(getDynObjColPropName(conf)));
            long startTime = System.currentTimeMillis();
            OperationResult empResult = opImpl.localInvokeOperation(operationKey,
                    list.toArray(new DynamicObject[]{}), option);
            log.info("invoke AdjBillEntryImpTask.invokeOperate use time:{}", System.currentTimeMillis() - startTime);
            // A failed result sends its error and validation infos to writeLogToHandler, which
            // maps them back to Excel rows by entry pk.
            if (!empResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = empResult.getAllErrorOrValidateInfo();
                if (!empResult.isSuccess()) {
                    StringBuilder msgSb = new StringBuilder();
                    msgSb.append(empResult.getMessage());
                    if (!kd.bos.orm.util.CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                        allErrorOrValidateInfo.forEach(obj -> {
                            log.info("AdjBillEntryImpTask.invokeOperate error message:{},pkvalue:{} ", obj.getMessage(), obj.getPkValue());
                            msgSb.append(obj.getMessage());
                        });
                    }
                    log.info("AdjBillEntryImpTask.invokeOperate validator error: {}", msgSb.toString());
                }
                writeLogToHandler(conf, allErrorOrValidateInfo, null);
            }
        } catch (Exception ex) {
            // 事务回滚
            tx.markRollback();
            log.error("AdjBillEntryImpTask.invokeOperate error:", ex);
            writeLogToHandler(conf, null, list);
        } finally {
            // 关闭事务
            tx.close();
        }
    }

    /**
     * 功能描述: 设置进度条
     *
     * @param conf 导入配置对象
     * @param isEnd 是否结束
     */
    private void setProgress(AdjBillEntryImpConfig conf, boolean isEnd) {
        int progress = conf.getProgress();
        // 未结束之前,进度条不提前走完
        if (progress >= 100 && !isEnd) {
            // Example: a computed progress of 100 while rows are still being handled is reported
            // as 99, so the bar only completes when isEnd is passed.
            progress = 99;
        }
        // 设置任务进度条
        feedbackProgress(progress);
        // 设置自定义任务进度条
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, "", conf.getParam());
        // With isEnd true the status becomes COMPLETED even if progress is below 100, and the end
        // time is stamped before the snapshot copies it.
        if (progress >= 100 || isEnd) {
            // 设置导入结束时间
            conf.setEndTime(new Date());
            // 设置自定义任务导入结束状态
            HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "COMPLETED", "", conf.getParam());
        }
        // The snapshot copies only counts, times, the error file URL and the message, so the
        // queue, the handler and the other working state are not serialized.
        AdjBillEntryImpConfig confCache = new AdjBillEntryImpConfig();
        confCache.setTotalRows(conf.getTotalRows());
        confCache.setFailRows(conf.getFailRows());
        confCache.setDealRows(conf.getDealRows());
        confCache.setSuccessRows(conf.getSuccessRows());
        confCache.setWaitRows(conf.getWaitRows());
        confCache.setStartTime(conf.getStartTime());
        confCache.setEndTime(conf.getEndTime());
        confCache.setErrorLogFileUrl(conf.getErrorLogFileUrl());
        confCache.setKdBizExceptionMsg(conf.getKdBizExceptionMsg());
        log.info("taskId is:{},conf.getTotalRows is:{},conf.getFailRows is:{},conf.getDealRows is:{}",
                taskId, conf.getTotalRows(), conf.getFailRows(), conf.getDealRows());

        ISWCAppCache appCache = SWCAppCache.get("hcdm");
        // The key is the progress pattern with the task id filled in, so each task has its own
        // cache entry.
        appCache.put(MessageFormat.format(KEY_TASK_PROGRESS, taskId),
                SerializationUtils.serializeToBase64(confCache));
    }

    //错误日志输出报错相关逻辑
    private void writeLogToHandler(AdjBillEntryImpConfig conf, List<IOperateInfo> errorMsg,
                                   List<DynamicObject> adjPersonList) {
        Map<Long, Integer> entryPkValueToExcelRowIndexMap = conf.getEntryPkValueToExcelRowIndex();
        ProgressHandler handler = conf.getHandler();
        // 返回的错误信息,与excel 里提示错误行 进度映射
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            for (IOperateInfo obj : errorMsg) {
                String msg = obj.getMessage();
                Object pkValue = obj.getPkValue();
                log.info("AdjBillEntryImpTask.writeLogToHandler error message:{},pkvalue:{} ", obj.getMessage(), obj.getPkValue());
                // Infos whose pk has no mapped row in the current batch are only logged and never
                // reach the handler.
                Integer rowIndex = entryPkValueToExcelRowIndexMap.get(pkValue);
                if (rowIndex != null) {
                    handler.putRowError(rowIndex, msg);
                }
            }
        }

        // 执行save操作时,若出现数据行未保存到数据库后面有出现了异常的情况,需要把这部分保存失败的行也提示出来
        if (CollectionUtils.isNotEmpty(adjPersonList)) {
            List<DynamicObject> entryData = new ArrayList<>(adjPersonList.size());
            adjPersonList.stream().forEach(obj -> {
                // Gathers the entries of each person record, since the pk-to-row map is keyed by
                // entry id and not by person.
                DynamicObjectCollection personEntryCollect = (DynamicObjectCollection) obj.getDynamicObjectCollection("entryentity");
                entryData.addAll(personEntryCollect);
            });
            for (DynamicObject entryObj : entryData) {
                Integer rowIndex = entryPkValueToExcelRowIndexMap.get(entryObj.getLong("id"));
                if (rowIndex != null) {
                    handler.putRowError(rowIndex,
                            ResManager.loadKDString("保存数据错误,请重试或联系管理员。", "AdjBillEntryImpTask_0", "swc-hcdm-formplugin"));
                }
            }
        }
    }

    //获取自定义列名
    private Set<String> getDynObjColPropName(AdjBillEntryImpConfig conf) {
        String property = String.valueOf(conf.getParam().get("property"));
        DataEntityPropertyCollection propertyCollection = SerializationUtils.deSerializeFromBase64(property);
        Set<String> colName = new HashSet<>(propertyCollection.size());
        propertyCollection.stream().filter(obj -> ObjectUtils.isNotEmpty(obj)).forEach(
                obj -> {
                    // 去掉dy_前缀得到列名
                    if (obj.getName().startsWith("dy_")) {
                        colName.add(obj.getName().substring(3, obj.getName().length()));
                    }
                }
        );
        return colName;
    }

    //输出excel错误数据行
    private void writeLog(AdjBillEntryImpConfig conf) {
        Map<Integer, List<String>> logCache = conf.getHandler().getLogCache();
        if (logCache.isEmpty()) {
            return;
        }
        Map<String, Object> paramMap = conf.getParam();
        OutputStream out = null;
        FileItem fileItem = null;
        FileInputStream fileInputStream = null;
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String url = String.valueOf(paramMap.get("url"));
            // 以工作簿打开读取的内容
            XSSFWorkbook workbook = new XSSFWorkbook(service.getInputStream(url));
            XSSFSheet sheet = workbook.getSheetAt(0);
            // 固定头部高度
            int fieldEndRowNum = (int) paramMap.get("fixHeadHeight") - 1;
            // 最后一个单元格
            XSSFRow fieldRow = sheet.getRow(fieldEndRowNum);
            // The error column goes in the first free cell after the last column of that header
            // row, and every row gets a new cell in that column.
            short lastCellNum = fieldRow.getLastCellNum();
            Iterator<Row> rowIt = sheet.rowIterator();
            CellStyle cellStyle = getWarnTextStyle(workbook);
            String error = ResManager.loadKDString("错误信息", "AdjBillEntryImpTask_1", "swc-hcdm-formplugin");
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Cell cell = row.createCell(lastCellNum);
                int rowNum = row.getRowNum();
                // The two bottom header rows receive the grey header label; they are merged into
                // one cell below.
                if (rowNum == fieldEndRowNum - 1 || rowNum == fieldEndRowNum) {
                    cell.setCellStyle(setBorderStyle(workbook));
                    cell.setCellValue(error);
                }
                // The log cache keys are zero-based sheet row numbers, as getRowNum returns, so
                // errors line up with the physical rows.
                List<String> logs = logCache.get(rowNum);
                if (CollectionUtils.isNotEmpty(logs)) {
                    // Applied after the header styling, so a header row that has logged errors
                    // shows the error style instead.
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(StringUtils.join(logs.toArray(), ";"));
                }
            }
            // 合并状态单元格
            sheet.addMergedRegion(new CellRangeAddress(fieldEndRowNum - 1, fieldEndRowNum, lastCellNum, lastCellNum));
            // The workbook is written to a temp file first so that it can be uploaded as a plain
            // input stream.
            File temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            out = new FileOutputStream(temp);
            out.flush();
            workbook.write(out);
            //导出文件名称
            String tplStr = ResManager.loadKDString("数据模板_", "AdjBillEntryImpTask_2", "swc-hcdm-formplugin");
            String failStr = ResManager.loadKDString("导入失败_", "AdjBillEntryImpTask_7", "swc-hcdm-formplugin");
            String fileBaseName = FilenameUtils.getBaseName(url);
            // Strips both the template prefix and the failure prefix before adding the failure
            // prefix again, so exporting a file that already failed does not stack prefixes.
            fileBaseName = fileBaseName.replace(tplStr, "");
            fileBaseName = fileBaseName.replace(failStr, "");
            String fileName = failStr + fileBaseName + ".xlsx";

            RequestContext ctx = RequestContext.getOrCreate();
            // A random UUID in the path keeps repeated exports with the same file name from
            // overwriting each other.
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
                    "hcdm", "import" + UUID.randomUUID().toString(), fileName);
            //导出文件地址
            fileInputStream = new FileInputStream(temp);
            fileItem = new FileItem(FilenameUtils.getName(fileName), path, fileInputStream);
            String uploadFileUrl = service.upload(fileItem);
            //设置下载地址
            conf.setErrorLogFileUrl(uploadFileUrl);
            conf.getParam().put("errorLogFileUrl", uploadFileUrl);
        } catch (Exception ex) {
            // Failures are only logged; the error URL stays unset and the import still goes on to
            // its final progress report.
            log.error("AdjBillEntryImpTask.writeLog error:", ex);
        } finally {
            // Each resource is closed in its own try so that a failure to close one does not skip
            // the others.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ex) {
                log.error(ex.getMessage());
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                log.error(ex.getMessage());
            }
            try {
                if (fileItem != null) {
                    fileItem.close();
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }

    //设置格式样式
    private XSSFCellStyle setBorderStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        // 设置细边框及灰色背景
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 设置居中
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    //单元格样式
    private CellStyle getWarnTextStyle(XSSFWorkbook workbook) {
        XSSFFont font = workbook.createFont();
        // 设置字体颜色为红色
        font.setColor((short) 10);
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * An interrupt is logged and only shortens the wait; the caller's polling loop keeps running
     * afterwards.
     */
    private void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.error(e);
        }
    }

    /**
     * Gives the validation plugins the column map, the raw batch rows and the config's base-data
     * and grade-rank maps, with no match result, then copies every message from the event's error
     * map, keyed by row index, into the handler.
     */
    private void invalidateSectionPoint(String salaryadjrsnType, AdjBillEntryImpConfig conf,
                                        List<Map<Integer, String>> handlerDataRows,
                                        Map<String, Integer> colKeyIndexMap) {
        ImportValidateEvent event = new ImportValidateEvent(this);
        event.setAdjAttributionType(salaryadjrsnType);
        event.setColIdMap(colKeyIndexMap);
        event.setDataRows(handlerDataRows);
        event.setBaseDataMap(conf.getBaseDataMap());
        event.setGradeRankMap(conf.getGradeRankMap());
        event.setMatchResult(null);

        importValidateProxy.callAfter(plugin -> {
            ((IDecAdjApprExtPlugin) plugin).onImportValidate(event);
            return null;
        });
        ProgressHandler handler = conf.getHandler();
        if (MapUtils.isNotEmpty(event.getErrorMsg())) {
            for (Map.Entry<Integer, List<String>> entry : event.getErrorMsg().entrySet()) {
                for (String msg : entry.getValue()) {
                    handler.putRowError(entry.getKey(), msg);
                }
            }
        }
    }

    /**
     * Gives the write-entry plugins the adjustment-reason type, the person entity type, the
     * converted records and the config's standard-table match result, with row update switched on.
     */
    private void modifySectionPoint(String salaryadjrsnType, AdjBillEntryImpConfig conf,
                                    List<DynamicObject> newAdjPersonList) {
        //调用集成业务需定制的钩子,对新增调薪人员、调薪明细数据填充
        ImportWriteEntryEvent event = new ImportWriteEntryEvent(this);
        event.setAdjAttributionType(salaryadjrsnType);
        event.setApprPersonEntityType(AdjBillEntryBizHelper.getAdjPersonEntity());
        event.setDataList(newAdjPersonList);
        event.setMatchResult(conf.getStdTableMatchResult());
        event.setRowUpdate(true);

        importWriteEntryProxy.callAfter(plugin -> {
            ((IDecAdjApprExtPlugin) plugin).onImportWriteEntry(event);
            return null;
        });
    }

    /**
     * A new permission handler is made on each call; execute calls this once per task.
     */
    private QFilter[] getAdjFilePermissionFilter() {
        AdjFilePermissionHandler permissionHandler = new AdjFilePermissionHandler();
        return permissionHandler.getPermissionFilter();
    }

}
