/*
 * Shows the history list of a related page in the side panel, or an empty page when nothing
 * matches. showFormView is reached from beforeBindData, the refresh button and changes to
 * isshowlogicdelete. It resolves the business object id, checks existence with getListQFilter and
 * embeds either hsbp_nosearch_list in flexlist or hcdm_emptypage in flexempty, then sets which of
 * the two panels is visible. showTargetList caches the list's page id, which deleteHisList reads
 * to run the delete operation on that list.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 侧边栏相关信息插件
 */
public class FileSideListViewPlugin extends AbstractFormPlugin {

    private static final String FLEX_LIST = "flexlist";
    private static final String FLEX_EMPTY = "flexempty";
    private static final Log logger = LogFactory.getLog(FileSideListViewPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering toolbarap is what routes tblrefresh and tbldelete clicks to itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "tblrefresh":
                // Refresh rebuilds the panel using the current isshowlogicdelete value.
                Boolean isShowLogicdelete = (Boolean) this.getModel().getValue("isshowlogicdelete");
                showFormView(isShowLogicdelete);
                break;
            case "tbldelete":
                deleteHisList();
                break;
            default:
                break;
        }
    }

    private void deleteHisList() {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        // This is the page id cached by showTargetList; when it is empty, no list has been
        // embedded in this page yet and a tip is shown instead.
        String flexListId = (String) pageCache.get(FLEX_LIST, String.class);
        if (SWCStringUtils.isEmpty(flexListId)) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "FileSideListViewPlugin_0",
                    "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        IFormView listView = view.getView(flexListId);
        if (listView instanceof IListView) {
            // donothing_delete runs on the embedded list view, and sendFormAction pushes that
            // list's resulting actions to the client.
            listView.invokeOperation("donothing_delete");
            view.sendFormAction(listView);
        } else {
            view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "FileSideListViewPlugin_0",
                    "swc-hcdm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Boolean isShowLogicdelete = (Boolean) this.getModel().getValue("isshowlogicdelete");
        // With no checkbox value yet, nothing is embedded until the value is set.
        if (null != isShowLogicdelete) {
            showFormView(isShowLogicdelete);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (SWCStringUtils.equals("isshowlogicdelete", args.getProperty().getName())) {
            // The new value of the first change-set entry drives the rebuild.
            showFormView((Boolean) args.getChangeSet()[0].getNewValue());
        }
    }

    private void showFormView(boolean isShowLogicdelete) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageName = (String)formShowParameter.getCustomParam("currentRelatePage");
        logger.info("file side list view: {}", pageName);
        String boStr = (String)formShowParameter.getCustomParam("key_custom_param_fileid");
        // key_custom_param_fileid must be a numeric string; Long.valueOf throws otherwise.
        Long bo = Long.valueOf(boStr);
        //历史版本的侧边栏
        Object isHistoryPage = formShowParameter.getCustomParam("isHistoryPage");
        // On a history page the parameter holds an hcdm_adjfileinfo record id, and its boid is
        // used instead, e.g. version record 200 with boid 100 makes both queries filter on boid
        // 100.
        if (ObjectUtils.isNotEmpty(isHistoryPage)) {
            //获取boid
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
            DynamicObject adjFileVersionDy = helper.queryOne(bo);
            bo = adjFileVersionDy.getLong("boid");
        }
        IFormView view = this.getView();
        boolean isExists = dataIsExists(pageName, bo, isShowLogicdelete);
        if (isExists) {
            // 显示列表
            showTargetList(pageName, bo, isShowLogicdelete);
        } else {
            // 显示空页面
            showEmptyPage();
        }
        // One of the two panels is shown: flexempty when no rows match, flexlist when they do.
        view.setVisible(!isExists, FLEX_EMPTY);
        view.setVisible(isExists, FLEX_LIST);
    }

    private boolean dataIsExists(String pageName, Long bo, boolean isShowLogicdelete) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
        QFilter filter = getListQFilter(pageName, bo, isShowLogicdelete);
        return serviceHelper.isExists(new QFilter[]{filter});
    }

    private void showEmptyPage() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();        
        showParameter.setFormId("hcdm_emptypage");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
        view.showForm(showParameter);
    }

    private void showTargetList(String pageName, Long bo, boolean isShowLogicdelete) {
        IFormView view = this.getView();        
        // Returns without embedding anything when pageName is empty.
        if (SWCStringUtils.isEmpty(pageName)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
        showParameter.setFormId("hsbp_nosearch_list");
        showParameter.setBillFormId(pageName);
        showParameter.setLookUp(false);
        // getListQFilter always returns a filter, so it is always installed; wrapping it in an
        // ArrayList keeps the filter list mutable for the add calls below.
        QFilter qFilter = getListQFilter(pageName, bo, isShowLogicdelete);
        if (null != qFilter) {
            ListFilterParameter filterParams = showParameter.getListFilterParameter();
            filterParams.setQFilters(new ArrayList<>(Collections.singletonList(qFilter)));
        }
        showParameter.setCustomParam("notOpenDefaultHyperLink", "number");
        showParameter.setCustomParam("removeHrDatastatusFilter", true);
        showParameter.setCustomParam("option", "showhisversion");
        showParameter.setCustomParam("hisinfolist","hisinfolist");
        QFilter bo_id = new QFilter("boid", "=", bo);
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", false);
        QFilter enable = new QFilter("enable", "=", "1");
        // The list further narrows to non-current versions whose enable is 1.
        showParameter.getListFilterParameter().getQFilters().add(isCurrentVersion);
        showParameter.getListFilterParameter().getQFilters().add(enable);
        SWCPageCache pageCache = new SWCPageCache(view);
        // The page id is cached before showing, so deleteHisList can locate this list later.
        pageCache.put(FLEX_LIST, showParameter.getPageId());
        view.showForm(showParameter);
    }

    private QFilter getListQFilter(String pageName, Long bo, boolean isShowLogicdelete) {
        // Rows match by boid; rows with datastatus -2 are excluded unless isShowLogicdelete is
        // true.
        QFilter qFilter = new QFilter("boid", "=", bo);
        if (!isShowLogicdelete) {
            qFilter.and(new QFilter("datastatus", "!=", "-2"));
        }
        return qFilter;
    }
}
