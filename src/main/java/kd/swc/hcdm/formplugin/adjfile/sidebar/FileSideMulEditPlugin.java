/*
 * Builds and embeds a history list for one salary adjustment file into the "panelconstant" panel
 * of the sidebar edit form. The list is rebuilt on first bind (only when "isshowlogicdelete"
 * already has a value), on the toolbar "tblrefresh" click, and whenever "isshowlogicdelete"
 * changes; each path passes that flag to createAndEmbedList. That method reads the related page id
 * and file id from the form's custom parameters, turns the flag into a query filter through
 * getQFilter, and lets FileSidebarService build the panel and show the history page in it.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.salaryadjfile.sidebar.FileSidebarService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调薪档案编辑页引脚
 */
public class FileSideMulEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FileSideMulEditPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration itemClick would not receive toolbar clicks such as
        // "tblrefresh".
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "tblrefresh":
                // Refresh reads the flag from the model at click time, so the rebuilt list follows
                // the field's current value.
                Boolean isShowLogicdelete = (Boolean) this.getModel().getValue("isshowlogicdelete");
                createAndEmbedList(isShowLogicdelete);
                break;
            default:
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Boolean isShowLogicdelete = (Boolean) this.getModel().getValue("isshowlogicdelete");
        if (null != isShowLogicdelete) {
            this.createAndEmbedList(isShowLogicdelete);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (SWCStringUtils.equals("isshowlogicdelete", args.getProperty().getName())) {
            createAndEmbedList((Boolean) args.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 创建并嵌入子表单
     *
     * @param isShowLogicdelete 是否显示逻辑删除的数据
     */
    private void createAndEmbedList(boolean isShowLogicdelete) {
        // 获取当前视图
        IFormView view = this.getView();
        String pageName = (String) view.getFormShowParameter().getCustomParam("currentRelatePage");
        logger.info("file side mul edit: {}", pageName);
        // With no related page id passed in, the panel is left as it is.
        if (!SWCStringUtils.isEmpty(pageName)) {
            // 依据业务键构造FlexPanelAp，用以展示关联历史页
            QFilter qFilter = getQFilter(view, isShowLogicdelete);
            ISWCAppCache appCache = SWCAppCache.get(pageName);
            FlexPanelAp flexPanelAp = FileSidebarService.createFlexpanelAp(new QFilter[] {qFilter}, appCache,
                pageName, pageName, "panelconstant");
            // 嵌入FlexPanelAp
            String fileId = (String) view.getFormShowParameter().getCustomParam("key_custom_param_fileid");
            // The panel metadata is replaced before the history page is shown, so the page opens
            // in the rebuilt panel.
            view.updateControlMetadata("panelconstant", flexPanelAp.createControl());
            // 展示编辑历史页
            FileSidebarService.showEntryHisPage(view, appCache, pageName, fileId, "panelconstant");
        }
    }

    /**
     * Returns null when no file id was passed. Otherwise it matches records of that file: fileId
     * "1001" gives salaryadjfile = 1001, plus datastatus != "-2" when logically deleted rows are
     * hidden, plus the history-version condition. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    private QFilter getQFilter(IFormView view, boolean isShowLogicdelete) {
        QFilter qFilter = null;
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        if (SWCStringUtils.isNotEmpty(fileId)) {
            qFilter = new QFilter("salaryadjfile", "=", Long.parseLong(fileId));
            if (!isShowLogicdelete) {
                qFilter.and(new QFilter("datastatus", "!=", "-2"));
            }
            BaseDataHisHelper.addHisVerFilter(qFilter);
        }
        return qFilter;
    }
}
