/*
 * Runs the import start dialog. It hides the controls listed by the opener, answers the ok,
 * download and reset buttons, and on ok checks permission and validates the chosen file and
 * replace rule. It then cuts the uploaded workbook down to its first two sheets and opens the
 * importing form in place of this dialog. The opener's custom show parameters are shared state:
 * BillFormId, MainOrgIds, CheckRightAppId, ImportPlugin, plugins and the permission keys are read
 * from them at each step and forwarded. The model fields filepath, importtype and keyfields must
 * be filled by upload and user choice before ok can succeed.
 */
package kd.swc.hcdm.formplugin.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.swc.hcdm.business.imports.CommonExcelWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds on the platform's import start plugin, calling validatePermission and doFailCheckRight
 * through it rather than defining them here.
 */
public class ImportStartCommonPlugin extends ImportStartPlugin {

    private static Log log = LogFactory.getLog(ImportStartCommonPlugin.class);

    @Override
    public void initialize() {
        // All three buttons route to click below, which tells them apart by control key.
        addClickListeners("btnok", "btndownload", "btnresetfile");
        Image label = getControl("btnupload");
        // The upload image reports to this plugin instance, so upload events reach it as a
        // listener.
        label.addUploadListener(this);
    }
    @Override
    public void afterBindData(final EventObject eventObject) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        // The opener passes a JSON array of control keys here, and every key listed is hidden, not
        // shown.
        JSONArray visibleFields = (JSONArray)currShowParameter.getCustomParam("VisibleField");
        // Without the parameter every control keeps its designed visibility.
        if (visibleFields == null) {
            return;
        }
        for (Object visibleField : visibleFields) {
            this.getView().setVisible(Boolean.FALSE, new String[] {visibleField.toString()});
        }
    }

    @Override
    public void click(final EventObject evt) {
        final FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        final String currentControlKey = ((Control)evt.getSource()).getKey();
        // A key other than the three listed falls through the switch with no action.
        switch (currentControlKey) {
            case "btnok":
                final OperationResult result = new OperationResult();
                // Expected as a JSON array string such as "[1001,1002]", which isFail parses into
                // Long values.
                final String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
                final boolean isFail = isFail(currShowParameter, orgIdsStr, result);
                // A failed permission check is reported from the filled result and stops before
                // any file is read.
                if (isFail) {
                    doFailCheckRight(result);
                    return;
                }
                this.importFileData();
                break;
            case "btndownload":
                this.download(currShowParameter);
                break;
            case "btnresetfile":
                // Clearing filepath means a later ok shows the choose-a-file error until a new
                // file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
                break;
        }
    }

    private void download(final FormShowParameter currShowParameter) {
        String billFormId = (String)currShowParameter.getCustomParam("BillFormId");
        // Without BillFormId there is no bill to build a template for, so only a message is shown.
        if (StringUtils.isBlank(billFormId)) {
            getView().showMessage(ResManager.loadKDString("不支持的类型",
                "ImportStartCommonPlugin_1", "swc-hcdm-formplugin"));
        } else {
            showDownloadTemplateForm(currShowParameter);
        }
    }

    private void showDownloadTemplateForm(FormShowParameter currShowParameter) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the platform's template download form modally, handing it the bill form and type,
        // the resolved import plugin, the fixed template type IMPT and the opener's custom plugin.
        showParameter.setFormId("bos_downloadtemplate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("BillFormId", currShowParameter.getCustomParam("BillFormId"));
        showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
        String pluginName = getImportDataPlugin(currShowParameter);
        showParameter.setCustomParam("ImportPlugin", pluginName);
        showParameter.setCustomParam("TemplateType", "IMPT");
        showParameter.addCustPlugin((String)currShowParameter.getCustomParam("CustPlugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true when permission is denied, the inverse of validatePermission. The result object
     * is passed in so the caller can report details through doFailCheckRight.
     */
    private boolean isFail(final FormShowParameter currShowParameter, final String orgIdsStr,
                           final OperationResult result) {
        final String bizAppId = (String)currShowParameter.getCustomParam("CheckRightAppId");

        // A blank MainOrgIds gives an empty list rather than null.
        List<Long> mainOrgIds = StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class)
            : new ArrayList<>(0);
        final String realPermissionEntityId = (String)currShowParameter.getCustomParam("RealPermissionEntityId");
        final String entityId = (String)currShowParameter.getCustomParam("BillFormId");
        // Falls back to the localized word for import when the opener gives no OperateName.
        final String operateName = currShowParameter.getCustomParam("OperateName") == null
            ? ResManager.loadKDString("导入", "ImportStartCommonPlugin_7",
            "swc-hcdm-formplugin") : (String)currShowParameter.getCustomParam("OperateName");
        final String permissionItemId = (String)currShowParameter.getCustomParam("PermissionItemId");
        final ImportPermissionParam permissionParam =
            new ImportPermissionParam.Buidler().setBizAppId(bizAppId).setMainOrgIds(mainOrgIds)
                .setRealEntityId(realPermissionEntityId).setCurrentEntityId(entityId).setOperateName(operateName)
                .setPermissionItemId(permissionItemId).setResult(result).build();
        final boolean isSuccess = this.validatePermission(permissionParam);
        return !isSuccess;
    }

    /**
     * Checks run in a fixed order: a file must be present, key fields are required unless
     * importing new records, and the workbook is trimmed. Only then is the importing form opened,
     * with the trimmed copy's URL.
     */
    private void importFileData() {
        String url = (String)this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            final String alert =
                ResManager.loadKDString("请选择需上传的文件后再进行导入", "ImportStartCommonPlugin_6",
                    "swc-hcdm-formplugin");
            this.getView().showErrorNotification(alert);
            return;
        }
        final Object importtype = this.getModel().getValue("importtype");
        final Object keyfield = this.getModel().getValue("keyfields");
        // Only the type "new" skips the key-field rule; for example "override" with blank
        // keyfields stops here.
        if (!"new".equals(importtype) && StringUtils.isBlank((CharSequence)keyfield)) {
            final String errorMessage = ResManager.loadKDString("请选择数据替换规则的唯一值。", "ImportStartCommonPlugin_3",
                "swc-hcdm-formplugin");
            this.getView().showErrorNotification(errorMessage);
            return;
        }
        log.info("oldUrl : {}", UrlService.getAttachmentFullUrl(url));
        url = deleteSheet(url);
        // A blank URL means deleteSheet caught an exception while reading or rewriting the file.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件处理失败，请检查文件后重新上传。",
                "ImportStartCommonPlugin_8", "swc-hcdm-formplugin"));
            return;
        }
        final String newUrl = UrlService.getAttachmentFullUrl(url);
        log.info("newUrl : {}", newUrl);
        this.importFileData(url);
    }

    /**
     * Builds the parameter map for bos_importing and opens it InCurrentForm so it takes this
     * dialog's place. The opener's parent page and close callback are copied so the caller's
     * callback still applies after the swap.
     */
    private void importFileData(final String url) {
        final IFormView view = this.getView();
        final FormShowParameter showParam = view.getFormShowParameter();
        final String billFormId = (String)showParam.getCustomParam("BillFormId");
        final String listName = (String)showParam.getCustomParam("ListName");
        final String serviceAppId = view.getFormShowParameter().getServiceAppId();
        final String checkRightAppId = (String)showParam.getCustomParam("CheckRightAppId");
        final Operations ops =
            EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importing");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        final Map<String, Object> params = new HashMap<String, Object>(16);
        final String importType = (String)this.getModel().getValue("importtype");
        params.put("Type", importType);
        // Key fields and the cached OverrideEntry matter only when existing records are matched.
        // Cached multi-language update fields are added only for override.
        if (!"new".equals(importType)) {
            params.put("KeyFields", this.getModel().getValue("keyfields"));
            if ("override".equals(importType)) {
                params.put("ForUpdateMultiLangFields", view.getPageCache().get("ForUpdateMultiLangFields"));
            }
            params.put("OverrideEntry", view.getPageCache().get("OverrideEntry"));
        }
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        params.put("BillFormId", billFormId);
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        params.put("Url", url);
        params.put("imgZipUrl", (String)this.getModel().getValue("filepathimgzip"));
        params.put("attZipUrl", (String)this.getModel().getValue("filepathattzip"));
        String pluginName = getImportDataPlugin(showParam);
        params.put("ImportPlugin", pluginName);
        params.put("OperateKey", showParam.getCustomParam("OperateKey"));
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        showParameter.setCustomParam("PermissionItemId", showParam.getCustomParam("PermissionItemId"));
        showParameter.setCustomParam("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
        view.showForm(showParameter);
    }

    /**
     * An explicit ImportPlugin wins. Otherwise the first plugins entry whose Enabled is
     * Boolean.TRUE supplies its ClassName. For example, [{Enabled:false, ClassName:A},
     * {Enabled:true, ClassName:B}] yields B. With no match the blank original value is returned.
     */
    private String getImportDataPlugin(FormShowParameter showParam) {
        String pluginName = (String)showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>)showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> map : plugins) {
                    Object enabled = map.get("Enabled");
                    if (Boolean.TRUE.equals(enabled)) {
                        return (String)map.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

    /**
     * Keeps only the first two sheets of the uploaded workbook and republishes it through
     * CommonExcelWriter, returning the new attachment URL. On any exception the error is only
     * logged and an empty string is returned, so the caller shows an error and does not open the import form.
     */
    private String deleteSheet(String sourceUrl) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The uploaded attachment is copied into a local temporary file so POI can open it as a
        // workbook.
        InputStream in = service.getInputStream(sourceUrl);
        FileInputStream fis = null;
        XSSFWorkbook xssfWorkbook = null;
        String url = "";
        File tempFile = null;
        try {
            // 新建一个临时文件
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
            FileUtils.copyInputStreamToFile(in, tempFile);
            fis = new FileInputStream(tempFile);
            xssfWorkbook = new XSSFWorkbook(fis);
            Iterator<Sheet> sheetIterator = xssfWorkbook.sheetIterator();
            // The sheets are copied to a list first so removals do not disturb iteration. Each
            // index is looked up again because removal shifts the rest. With four sheets, s2 is
            // removed at index 2, then s3 is found at index 2 as well.
            List<Sheet> sheetList = Lists.newArrayList(sheetIterator);
            if (sheetList.size() > 2) {
                for (int i = 2; i < sheetList.size(); i++) {
                    Sheet sheet = sheetList.get(i);
                    xssfWorkbook.removeSheetAt(xssfWorkbook.getSheetIndex(sheet));
                }
            }

            //把生成的工作簿先写到临时文件再一起渲染到一个文件流里
            ImportStartCommonPlugin.this.fileWrite(tempFile,xssfWorkbook);
            
            // The trimmed workbook is wrapped for streaming output and handed to
            // CommonExcelWriter.
            SXSSFWorkbook wb = new SXSSFWorkbook(xssfWorkbook);
            CommonExcelWriter excelWriter = new CommonExcelWriter(wb);
            // The file name is the text between the last '/' and the last '.', so
            // ".../dir/data.xlsx" gives "data". A URL with no dot after its last slash throws
            // here, and the catch then leaves the URL empty.
            String fileName = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1, sourceUrl.lastIndexOf('.'));
            // The writer publishes the file under this form's data entity type and returns the new
            // attachment URL.
            url = excelWriter.flush(getView().getModel().getDataEntityType(), fileName);
            fis.close();
        } catch (Exception e) {
            log.info(e.getMessage());
        } finally {
            // Cleanup runs whether or not publishing succeeded: the temp file is deleted and the
            // stream and workbook are closed, each failure only logged.
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete()) {
                    log.info("delete failed");
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    log.info(e.getMessage());
                }
            }
            if (xssfWorkbook != null) {
                try {
                    xssfWorkbook.close();
                } catch (IOException e) {
                    log.info(e.getMessage());
                }
            }
        }
        return url;
    }
    //将工作簿写入目标文件
    public void fileWrite(File targetFile, XSSFWorkbook wb) throws Exception{

        //写入输出流
        try (FileOutputStream fileOut = new FileOutputStream(targetFile);) {

            wb.write(fileOut);
            fileOut.flush();
        }
    }
}
