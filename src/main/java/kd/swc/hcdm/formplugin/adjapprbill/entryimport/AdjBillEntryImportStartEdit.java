/*
 * Drives an import dialog that takes an Excel file of salary entries, checks it against the parent
 * view's "adjapprdetailentry" columns and hands it to a background task. initialize reads the
 * "salaryadjrsnType" custom parameter and builds the ImportConfig that upload, template download
 * and header validation all read, so it must run before them. upload streams the sheet, gathers
 * header rows, counts non-empty data rows, validates the header and stores the count in the page
 * cache. The OK button then runs importData, which passes the file URL, row bounds, cached count,
 * custom parameters and serialized entry properties to a background task and opens a progress
 * form. Closing that progress form closes this dialog.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardImportHelper;
import kd.swc.hsbp.business.export.ListTemplateExporter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Serves both as the dialog's form plugin and as the upload listener of the "btnupload" image
 * control; importConfig and salaryadjrsnType are filled once in initialize and then shared by
 * every later handler.
 */
public class AdjBillEntryImportStartEdit extends AbstractFormPlugin implements UploadListener {
    private static Log log = LogFactory.getLog(AdjBillEntryImportStartEdit.class);

    /**
     * Used only in initImportConfig, to fetch the custom fields that the field configuration marks
     * as required for import.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService =
        DomainFactory.getInstance(AdjApprovalApplicationService.class);

    private static final String FILEPATH = "filepath";
    private static final String FILEPANEL = "filepanel";
    /**
     * 插件名
     **/
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    // 行高
    private static final Integer fixRemarkHeight = 2;
    /**
     * Rows with rowNum below fixRemarkHeight (2) are remarks and rows 2 to 4 form the header,
     * which is 3 rows and matches setHeadHeight(3); both bounds also go to the background task so
     * it skips the same rows.
     */
    private static final Integer fixHeadHeight = 5;
    // 导入配置
    private ImportConfig importConfig;

    // 最大导入条数
    private int maxImportSize = 100000;

    // 调薪原因分类
    private String salaryadjrsnType;

    /**
     * salaryadjrsnType is read before initImportConfig because the config's names and captions
     * branch on it.
     */
    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadBtn = getControl("btnupload");
        uploadBtn.addUploadListener(this);
        salaryadjrsnType = (String)this.getView().getFormShowParameter().getCustomParam("salaryadjrsnType");
        initImportConfig();
    }

    /**
     * 初始化导入配置
     */
    public void initImportConfig() {
        importConfig = new ImportConfig();
        // upload rejects a file whose count of non-empty data rows exceeds this limit of 100000.
        importConfig.setMaxRowCount(maxImportSize);
        importConfig.setImportType(ImportConfig.ImportType.Partial);
        importConfig.setTemplateWarningInfo(ResManager
            .loadKDString("请将鼠标移到灰色标题行查看字段录入要求", "AdjBillEntryImportStartEdit_1", SWC_HCDM_FORMPLUGIN,
                new Object[0]));
        // Picks the decision-type or adjustment-type texts; if salaryadjrsnType is null or matches
        // neither code, model name, template file name and caption are never set.
        if (kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType.DECATTRTYPE.getCode()
            .equals(salaryadjrsnType)) {
            importConfig.setModelName(ResManager.loadKDString("定薪申请", "AdjBillEntryImportStartEdit_2",
                SWC_HCDM_FORMPLUGIN, new Object[0]));
            importConfig.setTemplateFileName(ResManager.loadKDString("数据模板_定薪模板",
                "AdjBillEntryImportStartEdit_3", SWC_HCDM_FORMPLUGIN, new Object[0]));
            importConfig.setTemplateCaption(ResManager.loadKDString("定薪信息 # entryentity",
                "AdjBillEntryImportStartEdit_4", SWC_HCDM_FORMPLUGIN, new Object[0]));
        } else if (kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType.ADJATTRTYPE.getCode()
            .equals(salaryadjrsnType)) {
            importConfig.setModelName(ResManager.loadKDString("调薪申请", "AdjBillEntryImportStartEdit_5",
                SWC_HCDM_FORMPLUGIN, new Object[0]));
            importConfig.setTemplateFileName(ResManager.loadKDString("数据模板_调薪模板",
                "AdjBillEntryImportStartEdit_6", SWC_HCDM_FORMPLUGIN, new Object[0]));
            importConfig.setTemplateCaption(ResManager.loadKDString("批量导入调薪数据 #",
                "AdjBillEntryImportStartEdit_7", SWC_HCDM_FORMPLUGIN, new Object[0]));
        }
        // The id arrives as a String; Long.valueOf throws NumberFormatException if it is not
        // numeric, and a blank id skips the must-input step entirely.
        String adjFieldCfgId = (String)this.getView().getFormShowParameter().getCustomParam("adjFieldCfgId");
        log.info("adjFieldCfgId is:{}", adjFieldCfgId);
        if (StringUtils.isNotBlank(adjFieldCfgId)) {
            // 获取该申请单自定义字段配置中导入必填的字段
            Set<String> mustInputSets = adjApprovalApplicationService.getAdjFdOfImportMustInput(Long.valueOf(adjFieldCfgId));
            if (null != mustInputSets) {
                // Each configured field name gets the "dy_" prefix, so a configured field "abc"
                // becomes must-input key "dy_abc"; a null result leaves the must-input fields
                // unset.
                importConfig.setMustInputFields(
                    mustInputSets.stream().map(mustInputField -> "dy_" + mustInputField).collect(Collectors.toSet()));
            }
        }
        // 备注
        importConfig.setFieldAnnotation(getFieldAnnotation());
        // Three header rows, matching the rows that upload collects between fixRemarkHeight and
        // fixHeadHeight.
        importConfig.setHeadHeight(3);
    }

    /**
     * Builds the per-field annotation text for the template; the four suggest range and amount
     * fields share one "optional" message, while actualrange and actualamount explain which of
     * them calctype makes required.
     */
    public Map<String, String> getFieldAnnotation() {
        Map<String, String> map = Maps.newHashMap();
        String unMustInputMsg = ResManager.loadKDString("非必填项", "AdjBillEntryImportStartEdit_8", SWC_HCDM_FORMPLUGIN, new Object[0]);
        // 比例
        map.put("calctype",
            ResManager.loadKDString("若选择比例则建议调幅、实际调幅填写比例即可，金额部分将自动计算，反之同理。",
                "AdjBillEntryImportStartEdit_9", SWC_HCDM_FORMPLUGIN, new Object[0]));
        // 建议调幅范围最小值
        map.put("suggestminrange", unMustInputMsg);
        // 建议调幅范围最大值
        map.put("suggestmaxrange", unMustInputMsg);
        // 建议调幅金额最小值
        map.put("suggestminamount", unMustInputMsg);
        // 建议调幅金额最大值
        map.put("suggestmaxamount", unMustInputMsg);
        // 实际调幅
        map.put("actualrange", ResManager.loadKDString("必填项，若比例/金额选择比例，则此项必填",
            "AdjBillEntryImportStartEdit_10", SWC_HCDM_FORMPLUGIN, new Object[0]));
        // 实际调幅金额
        map.put("actualamount", ResManager.loadKDString("必填项，若比例/金额选择金额，则此项必填",
            "AdjBillEntryImportStartEdit_11", SWC_HCDM_FORMPLUGIN, new Object[0]));
        return map;
    }

    /**
     * Reacts only when the progress form opened under "ImportProcessCallBack" closes; a String
     * return value is passed upward as "import_progress_page_close", and the dialog closes
     * whatever was returned.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 进度条消失
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportProcessCallBack")) {
            if (closedCallBackEvent.getReturnData() instanceof String) {
                // 抛导入结束成功标识
                this.getView().setReturnData("import_progress_page_close");
            }
            this.getView().close();
        }
    }

    /**
     * When this dialog was opened with "cache_key_import_finish_mark", copies the close marker
     * onto the parent view's show parameter before closing; a missing parent view is skipped.
     */
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        if (this.getView() != null
            && this.getView().getFormShowParameter().getCustomParam("cache_key_import_finish_mark") != null) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.getFormShowParameter().setCustomParam("cache_key_import_finish_mark",
                    "import_progress_page_close");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until upload accepts a file; keyfields is only displayed,
        // never edited.
        this.getView().setVisible(Boolean.FALSE, new String[] {FILEPANEL});
        this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
        // 标题
        Label title = this.getControl("title");
        String titleTips = ResManager.loadKDString("将数据导入到%1$s", "DynamicEntryImportStartEdit_17",
            SWC_HCDM_FORMPLUGIN, new Object[0]);
        // Locale.ROOT keeps the placeholder substitution independent of the user locale; the title
        // uses the display name of the view found by getEntryView, so the "entryview" page id must
        // resolve to a view.
        String text = String.format(Locale.ROOT, titleTips,
            this.getEntryView().getModel().getDataEntityType().getDisplayName().toString());
        title.setText(text);
        // 从参数中获取隐藏的选项
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // hideImportType is a comma-separated list of control keys, each of which is hidden.
        String hideImportType = (String)parameter.getCustomParam("hideImportType");
        if (SWCStringUtils.isNotEmpty(hideImportType)) {
            String[] hideImportTypeArray = hideImportType.split(",");
            this.getView().setVisible(Boolean.FALSE, hideImportTypeArray);
        }
        String showImportType = (String)parameter.getCustomParam("showImportType");
        if (SWCStringUtils.isNotEmpty(showImportType)) {
            String[] showImportTypeArray = showImportType.split(",");
            // The first key in showImportType becomes the default "importtype" value, for example
            // "new,override" selects "new".
            String defaultValue = showImportTypeArray[0];
            this.getModel().setValue("importtype", defaultValue);
        }
        // 如果隐藏选项和显示选项都为空，那么增量导入选项和增量覆盖导入选项隐藏
        if (SWCStringUtils.isEmpty(hideImportType) && SWCStringUtils.isEmpty(showImportType)) {
            // With neither parameter given, both the "new" and "override" options are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[] {"new", "override"});
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is used; further files in the same event are ignored.
        Object[] urls = evt.getUrls();

        if (urls.length > 0) {
            IFormView view = getView();
            String url = (String)urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            // 存放数据的表头
            final List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());

            // 记录总行数（前端展示使用）
            final AtomicInteger totalNum = new AtomicInteger();

            // try-with-resources closes the file stream even when reading fails.
            try (InputStream in = service.getInputStream(url)) {
                // The anonymous handler can only capture effectively final locals, hence the list
                // and AtomicInteger that collect its results.
                new ExcelReader().read(in, new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow row) {
                        // 手动进行行高判断, 前两行为备注行
                        if (row.getRowNum() < fixRemarkHeight) {
                            // Row numbers 0 and 1 are remark rows and are skipped.
                            return;
                        }
                        // 第3至5行为表头
                        if (row.getRowNum() < fixHeadHeight) {
                            // Row numbers 2 to 4 are stored as header maps of column index to cell
                            // text, in sheet order.
                            dataHead.add(row.getData());
                        } else {
                            // 如果不是空表格，数据列表加一
                            if (!row.isEmpty()) {
                                // Only non-empty rows after the header are counted, so blank rows
                                // do not count toward the row limit or make an empty file look
                                // filled.
                                totalNum.incrementAndGet();
                            }
                        }

                    }
                });
            } catch (KDBizException e) {
                // 检验模板文件格式
                ErrorCode code = e.getErrorCode();
                // A KDBizException with error code "ValidFile" is let through and the flow goes on
                // to header validation; any other KDBizException shows its message and stops the
                // upload.
                if (code != null && "ValidFile".equalsIgnoreCase(code.getCode())) {
                } else {
                    view.showErrorNotification(e.getMessage());
                    return;
                }
            } catch (Throwable e) {
                // 打印调用栈，便于定位问题
                log.error(e);
                // Any other failure is logged, shown as a template format error, and recorded in
                // the operation log under "upload".
                view.showMessage(
                    ResManager.loadKDString("上传失败，导入模板格式错误。", "DynamicEntryImportStartEdit_15",
                        SWC_HCDM_FORMPLUGIN, new Object[0]),
                    (e instanceof KDBizException) ? e.getMessage()
                        : ResManager.loadKDString("请查看日志分析。", "DynamicEntryImportStartEdit_2", SWC_HCDM_FORMPLUGIN,
                            new Object[0]),
                    MessageTypes.Default);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("上传",
                    "DynamicEntryImportStartEdit_12", SWC_HCDM_FORMPLUGIN);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("上传失败，导入模板格式错误。",
                    "DynamicEntryImportStartEdit_15", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(this.getView(), "upload", opName, "", opDesc);
                return;
            }

            // 校验表头是否符合模板标准
            if (!templateColValidate(dataHead)) {
                // A header that differs from the current entry columns rejects the file before any
                // count is stored.
                view.showErrorNotification(ResManager.loadKDString("上传失败，导入模板格式错误。",
                    "DynamicEntryImportStartEdit_15", SWC_HCDM_FORMPLUGIN, new Object[0]));
                return;
            }

            // 将总行数存入缓存，供后台任务使用
            IPageCache pageCache = getView().getPageCache();
            // createBaskgroundTask reads this cached value back, so the count from the last
            // accepted upload travels with the import.
            pageCache.put("uploadTotalNum", String.valueOf(totalNum.intValue()));

            // The limit is put between the two localized texts by MessageFormat, and the file is
            // not accepted.
            if (totalNum.intValue() > importConfig.getMaxRowCount()) {
                String formatString = MessageFormat
                    .format("{0}{1}，{2}", ResManager.loadKDString("最大行限制", "DynamicEntryImportStartEdit_0",
                        SWC_HCDM_FORMPLUGIN, new Object[0]), importConfig.getMaxRowCount(),
                        ResManager.loadKDString("请修改后重新上传。", "DynamicEntryImportStartEdit_1", SWC_HCDM_FORMPLUGIN,
                            new Object[0]));
                view.showMessage(formatString);
                return;
            }
            // 数据列表为空（"不含备注、字段注释、表头"）
            if (totalNum.intValue() <= 0) {
                view.showMessage(
                    ResManager.loadKDString("上传失败，未解析到有效数据。",
                        "DynamicEntryImportStartEdit_13", SWC_HCDM_FORMPLUGIN, new Object[0]),
                    ResManager.loadKDString("请录入数据后再试。", "DynamicEntryImportStartEdit_16", SWC_HCDM_FORMPLUGIN,
                        new Object[0]), MessageTypes.Default);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("上传",
                    "DynamicEntryImportStartEdit_12", SWC_HCDM_FORMPLUGIN);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("上传失败，未解析到有效数据。",
                    "DynamicEntryImportStartEdit_13", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(this.getView(), "upload", opName, "", opDesc);
                return;
            }

            // Swapping the panels shows the accepted file; btnresetfile swaps them back.
            view.setVisible(Boolean.TRUE, new String[] {"filepanel"});
            view.setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
            // 模型赋值
            IDataModel model = this.getModel();
            // The file name is the text after the last '/', so ".../tmp/data.xlsx" gives
            // "data.xlsx"; a URL without '/' is used whole.
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue(FILEPATH, url);
        }

    }

    /**
     * Dispatches on the clicked control key; only the three keys registered in initialize reach
     * here.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            case "btnresetfile":
                // Clearing filepath makes importData's blank check reject the start until a new
                // file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue(FILEPATH, "");
                this.getView().setVisible(Boolean.FALSE, new String[] {FILEPANEL});
                this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
                break;
            default:
                break;
        }
    }

    /**
     * 下载模板
     */
    private void downloadTemplate() {
        // The columns come from the parent view, using the entry key passed in the "entrykey"
        // custom parameter.
        IFormView entryView = this.getView().getParentView();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam("entrykey");

        // 获取所有可导入字段
        EntryColumnWrapper wrapper = loadCustomDataSource();

        // Columns whose property features mark them as ignorable are removed before the template
        // is built.
        Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumnByFeatures(
            entryView.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties(), true);
        SWCExportEntryHelper.removeIgnoreColumn(wrapper.getContainers(), ignoreSet);
        List<EntryColumnContainer> containers = wrapper.getContainers();
        try {
            // Fills in the caption of each remaining column for the template header.
            SWCExportEntryHelper.getEntryFieldCaptions(containers);
            // 模板页签名
            LocaleString caption = entryView.getModel().getProperty(entryKey).getDisplayName();
            String entryName =
                (caption != null && StringUtils.isNotBlank(caption.toString())) ? caption.toString() : entryKey;
            EntityType entityType =
                (EntityType)this.getEntryView().getModel().getDataEntityType().getAllEntities().get(entryKey);
            // The exporter lays out the workbook from the columns, the entry's EntityType and
            // importConfig, which supplies the head height, annotations, must-input fields and
            // caption.
            ListTemplateExporter exporter = new ListTemplateExporter(containers, entityType, importConfig);
            // The workbook is adjusted for the current salaryadjrsnType before it is flushed to a
            // file.
            invokeBeforeDownLoadTemplate(exporter.getWb());
            // 导出展示的模板名
            String templateFileName = importConfig.getTemplateFileName();
            // flush writes the workbook under the template file name and returns the URL that is
            // turned into a full attachment URL for download.
            String url = exporter.flush(entryView.getModel().getDataEntityType(), templateFileName, null);
            // 页面打开该地址，进行下载
            getView().download(UrlService.getAttachmentFullUrl(url));
            // Pushes the pending download action to the client at once.
            getView().sendFormAction(getView());
        } catch (Exception e) {
            log.error(e);
            // Any failure is logged and rethrown unchecked, so the user gets no template.
            throw new RuntimeException(e);
        }
    }

    /**
     * The permission check runs first and throws when the user lacks function or data rights,
     * before the uploaded file is looked at.
     */
    private void importData() {
        // 服务端屏蔽无权限用户提交动作，操作人无对应功能权限/业务数据权限，给出对应提示
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(this.getView().getParentView(), true);
        String url = getModel().getDataEntity().getString(FILEPATH);
        // A blank path means no file was accepted yet or it was reset; this is shown and written
        // to the operation log.
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                "DynamicEntryImportStartEdit_8", SWC_HCDM_FORMPLUGIN, new Object[0]));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("开始上传",
                "DynamicEntryImportStartEdit_10", SWC_HCDM_FORMPLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("上传失败，未上传数据文件。",
                "DynamicEntryImportStartEdit_11", SWC_HCDM_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog(this.getView(), "start upload", opName, "", opDesc);
            return;
        }

        // 创建后台任务处理导入
        createBaskgroundTask(url);
    }

    /**
     * 创建一个后台任务
     */
    private void createBaskgroundTask(String url) {
        // 创建后台任务
        String tplHeadStr = ResManager.loadKDString("数据模板_", "AdjBillEntryImportStartEdit_0", SWC_HCDM_FORMPLUGIN, new Object[0]);
        // getBaseName drops the folder and extension and the localized "数据模板_" prefix is removed,
        // so ".../数据模板_调薪模板.xlsx" names the task "调薪模板".
        String name = FilenameUtils.getBaseName(url).replace(tplHeadStr, "");
        // 初始化导入数据
        Map<String, Object> params = new HashMap<>(16);
        params.put("url", url);
        // The same row bounds upload used, so the task reads the sheet the same way.
        params.put("fixRemarkHeight", fixRemarkHeight);
        params.put("fixHeadHeight", fixHeadHeight);
        IPageCache pageCache = getView().getPageCache();
        params.put("uploadTotalNum", pageCache.get("uploadTotalNum"));
        // 获取自定义参数
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // Every custom parameter of the dialog is added as well and overrides any earlier key with
        // the same name.
        params.putAll(customParam);
        //获取调薪申请页面
        IFormView parentView = this.getView().getParentView();
        // Without a parent view no task is created and nothing is shown to the user.
        if (parentView == null) {
            return;
        }
        // 序列化分录属性集合，供后台任务处理导入数据
        DataEntityPropertyCollection propertyCollection =
                ((EntryProp)parentView.getModel().getProperty("adjapprdetailentry")).getItemType().getProperties();

        // The entry's property collection is serialized to Base64 so the background task can
        // rebuild the entry properties without the view.
        params.put("property", SerializationUtils.serializeToBase64(propertyCollection));

        //创建后台任务并获取taskId
        String pageId = parentView.getPageId();
        // The root page is the parent's main view page when one exists, otherwise the parent's own
        // page.
        String rootPageId = ObjectUtils.isEmpty(parentView.getMainView()) ? pageId : parentView.getMainView().getPageId();
        String taskId =
            HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hcdm_adjentryimport", name,  false,rootPageId,pageId, params);
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
        // The new task id is added to the custom parameters given to the progress form.
        customParam.put("taskId", taskId);
        AdjBillEntryImpHelper.showProgressForm(getView(), customParam);
    }

    /**
     * 获取分录view
     * 
     * @return IFormView
     */
    private IFormView getEntryView() {
        // The page id in "entryview" must name an open view; afterCreateNewData and
        // downloadTemplate use the returned view without a null check.
        String entryViewPageId = (String)getView().getFormShowParameter().getCustomParam("entryview");
        return getView().getView(entryViewPageId);
    }

    /**
     * 根据调薪类型调整模板
     */
    private void invokeBeforeDownLoadTemplate(SXSSFWorkbook wb) {
        // Delegates the column changes for the current salaryadjrsnType to the helper.
        AdjBillEntryImpHelper.reDrawColProperty(wb, salaryadjrsnType);
    }

    /**
     * 模板表头数据校验
     * 
     */
    private boolean templateColValidate(List<Map<Integer, String>> dataHead) {
        // Strips the first '*' from each cell in the last header row and trims it, e.g. "*Name "
        // becomes "Name"; the maps inside dataHead are changed in place.
        if (dataHead.size() > 0) {
            Map<Integer, String> map = dataHead.get(dataHead.size() - 1);
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                String value = entry.getValue();
                if (value.contains("*")) {
                    String trim = value.replaceFirst("\\*", "").trim();
                    entry.setValue(trim);
                }
            }
        }

        // 根据实际需要的列信息获取导出字段, 顺序按照调薪申请单分录字段展示
        List<Map<String, Object>> columns =
            SWCExportEntryHelper.readRuntimeEntryColumn(this.getView().getParentView(), "adjapprdetailentry");
        // The expected header is built the same way as the template: runtime columns of
        // "adjapprdetailentry" minus ignorable and type-excluded columns.
        Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumnByFeatures(
            this.getView().getParentView().getModel().getEntryEntity("adjapprdetailentry").getDynamicObjectType()
                .getProperties(),
            true);

        List<EntryColumnContainer> containers = SWCExportEntryHelper.getEntryColumnContainers(columns, ignoreSet);
        AdjBillEntryImpHelper.importTempleExcludeCol(salaryadjrsnType, containers);
        // The head height is worked out from the containers and drives how many expected header
        // rows are generated.
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        List<Map<Integer, String>> dataHeadSource =
            SalaryStandardImportHelper.getSourceHeadData(containers, headHeight, this.getModel());

        boolean validateResult = true;
        // 备注信息不一致, 去掉待比较的两个列表第3行
        if (dataHeadSource != null && dataHeadSource.size() >= 3) {
            // Both lists lose their third entry, so with three header rows each only the first two
            // are compared.
            dataHeadSource.remove(2);
        }
        if (dataHead != null && dataHead.size() >= 3) {
            dataHead.remove(2);
        }
        // The file is accepted only when the expected and uploaded header lists compare equal
        // under the helper's collection comparison.
        if (!SalaryStandardImportHelper.isEqualCollection(dataHeadSource, dataHead)) {
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 获取表格实际列
     * 
     * @return EntryColumnWrapper
     */
    private EntryColumnWrapper loadCustomDataSource() {
        // Reads the column info of "adjapprdetailentry" from the parent view; downloadTemplate
        // then removes the ignorable columns from it.
        EntryColumnWrapper wrapper =
            SWCExportEntryHelper.readEntryColumnInfo(this.getView().getParentView(), "adjapprdetailentry");
        return wrapper;
    }

}
