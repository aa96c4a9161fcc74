/*
 * Builds downloadable import templates for a bill form chosen by the caller. During initialize it
 * drops every plugin whose name contains "bos" from the view's plugin list. The OK button reads
 * the BillFormId, ImportPlugin and ExtendData custom parameters and the rows selected in the
 * "billlistap" list. For each selected row it builds a dated file name, asks the subclass's export
 * for a file URL and starts a browser download. The new-template button opens a modal add-new form
 * bound to the same BillFormId. Subclasses implement export and can use addXSSFComment to put
 * notes on header cells.
 */
package kd.swc.hcdm.formplugin.downloadtemplate;

import java.time.LocalDate;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.DownloadTemplatePlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 下载导入模板基类
 */
public abstract class AbstractDownloadTemplatePlugin extends DownloadTemplatePlugin {

    private static Log log = LogFactory.getLog(AbstractDownloadTemplatePlugin.class);

    /**
     * Control keys that click compares against the clicked control's key.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_NEWTEMPLATE = "newtemplate";

    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        // The plugin proxy holds the live plugin list, so removing from it changes which plugins
        // the view runs.
        FormViewPluginProxy service = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = service.getPlugIns();
        Iterator<IFormPlugin> iterator = plugIns.iterator();

        // 移除平台自带的插件
        while(iterator.hasNext()) {
            IFormPlugin plugIn = iterator.next();
            if (plugIn.getPluginName().indexOf("bos") >= 0) {
                iterator.remove();
            }
        }

    }

    /**
     * Only the OK and new-template keys do anything; any other key falls through the switch with
     * no effect.
     */
    public void click(EventObject evt) {
        Control eventSource = (Control) evt.getSource();
        String key = eventSource.getKey();
        switch (key) {
            case BTN_OK:
                this.pushTempalte();
                break;
            case BTN_NEWTEMPLATE:
                BillList list = (BillList)this.getControl("billlistap");
                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId(list.getEntityId());
                // Passes the BillFormId this dialog was opened with, so the new template is bound
                // to the same bill form.
                parameter.setCustomParam("bindEntityId", this.getView().getFormShowParameter().getCustomParam("BillFormId"));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // When the modal form closes, control returns to this plugin under the action id
                // "newtemplate".
                parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
                this.getView().showForm(parameter);
        }
    }

    /**
     * Needs the BillFormId custom parameter. Without it no file is produced and an
     * unsupported-type message is shown.
     */
    private void pushTempalte() {
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        String importPlugin = (String)this.getView().getFormShowParameter().getCustomParam("ImportPlugin");
        String extendData = (String)this.getView().getFormShowParameter().getCustomParam("ExtendData");
        BillList billList = (BillList)this.getView().getControl("billlistap");
        Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected, the single id 0L is used. buildFileName then skips the template
        // lookup and uses the entity's display name, and export receives the string "0".
        if (templates == null || templates.length == 0) {
            templates = new Object[]{0L};
        }

        if (!StringUtils.isBlank(billFormId)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
            LocalDate now = LocalDate.now();

            // Each selected template produces its own export call and its own download.
            for (Object template : templates) {
                String fileName = this.buildFileName(mainEntityType, template, now);
                // A blank ImportPlugin is passed as an empty string. ExtendData is passed on
                // unchanged, even when it is null.
                String url = this.export(template.toString(), this.getView().getFormShowParameter().getServiceAppId(), billFormId, StringUtils.isBlank(importPlugin) ? "" : importPlugin, extendData, fileName);
                log.info("export template ,url is : {}", url);
                // export returns an attachment path, which is turned into a full URL before the
                // download.
                this.getView().download(UrlService.getAttachmentFullUrl(url));
                this.getView().sendFormAction(this.getView());
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("不支持的类型", "AbstractDownloadTemplatePlugin_1", "swc-hcdm-formplugin", new Object[0]));
        }

    }

    /**
     * Builds the name as the localized prefix, "_", the template name or the entity display name,
     * "_", then MMdd. Example: a template named "Pay Tpl" on 5 March becomes prefix_Pay_Tpl_0305.
     */
    private String buildFileName(MainEntityType mainEntityType, Object template, LocalDate now) {
        DynamicObject templateData = null;
        // The id is cast to Long. Only positive ids are looked up in bos_importtemplate; 0 or a
        // negative id falls back to the entity display name.
        if ((Long)template > 0L) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }

        String fileName = ResManager.loadKDString("模板数据", "AbstractDownloadTemplatePlugin_0", "swc-hcdm-formplugin", new Object[0]).concat("_");
        if (templateData != null) {
            fileName = fileName + templateData.getString("name");
        } else {
            fileName = fileName + mainEntityType.getDisplayName();
        }

        // Replaces spaces in the whole name built so far, including the prefix.
        fileName = fileName.replaceAll(" ", "_");
        // Locale.ROOT keeps the digits ASCII. Month and day are zero-padded to two digits each,
        // and there is no year.
        fileName = fileName + "_" + String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        return fileName;
    }

    /**
     * Returns the attachment path of the generated file. The subclasses shown return "" when
     * templateId is blank.
     */
    public abstract String export(String templateId, String routeAppId, String formId, String plugin, String extendData, String fileName);

    /**
     * Edits the comment the cell already carries rather than creating a new one, so the cell must
     * already have a comment.
     */
    public void addXSSFComment(SXSSFCell cell, String title, String value) {
        // Turns literal backslash-r-backslash-n text, as it may come from resource strings, into
        // real line breaks.
        value = SWCStringUtils.isNotEmpty(value) ? value.replaceAll("\\\\r\\\\n", "\r\n") : value;
        Comment comments = cell.getCellComment();
        XSSFRichTextString xssfRichTextString = new XSSFRichTextString();
        // A non-empty title is added in bold, directly before the value with no separator.
        if (SWCStringUtils.isNotEmpty(title)) {
            XSSFFont font = new XSSFFont();
            font.setBold(true);
            xssfRichTextString.append(title, font);
        }

        xssfRichTextString.append(value);
        comments.setString(xssfRichTextString);
        cell.setCellComment(comments);
    }
}
