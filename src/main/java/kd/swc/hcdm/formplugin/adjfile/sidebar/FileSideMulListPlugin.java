/*
 * Shows every dated version of one salary adjustment file as a stack of embedded timeline lists in
 * the sidebar, or a blank page when there are none. The same rebuild runs on first bind (only when
 * "isshowlogicdelete" has a value), after the "donothing_refresh" operation, and when
 * "isshowlogicdelete" changes. createAndEmbedList loads the versions through
 * AdjFileApplicationService and has FileSidebarService build the "flexlist" panel.
 * showEntryHisPage then opens one list form per version, each in its own numbered container inside
 * that panel. showEmptyPage and showEntryHisPage each hide one of the "flexlist" and "flexempty"
 * panels and show the other.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.sidebar.FileSidebarService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调薪档案侧边栏多版本列表页引脚
 */
public class FileSideMulListPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(FileSideMulListPlugin.class);

    /**
     * Key of the version panel, also used as the prefix of each version's container key.
     */
    private static final String FLEX_LIST = "flexlist";

    /**
     * Panel shown in place of the list when there are no versions to display.
     */
    private static final String FLEX_EMPTY = "flexempty";

    /**
     * Form id opened once per version inside the list panel.
     */
    private static final String HSBP_NOSRCH_TIMELINE_LIST = "hsbp_nosrch_timeline_list";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // The refresh reads the flag from the model at that moment, so the rebuilt lists
            // follow the field's current value.
            case "donothing_refresh":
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
        // Skipped while the flag is unset, so nothing is built until the model holds a value.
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
        Object isHistoryPage = view.getFormShowParameter().getCustomParam("isHistoryPage");
        String fileId = (String) view.getFormShowParameter().getCustomParam("key_custom_param_fileid");
        AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);

        // Each list element holds one version's records keyed by its date. A null or non-numeric
        // file id makes Long.valueOf throw before any query runs.
        List<Map<Date, List<DynamicObject>>> allDateVersion = adjFileApplicationService.getAllDateVersion(Long.valueOf(fileId), isShowLogicdelete, isHistoryPage);
        // With no versions the list panel is hidden and the blank page is shown, and no panel
        // metadata is built.
        if (CollectionUtils.isEmpty(allDateVersion)) {
            LOGGER.info("FileSideMulListPlugin createAndEmbedList allDateVersion isEmpty");
            showEmptyPage(FLEX_LIST);
            return ;
        }
        if (!SWCStringUtils.isEmpty(pageName)) {
            // 依据业务键构造FlexPanelAp，用以展示关联历史页
            ISWCAppCache appCache = SWCAppCache.get(pageName);
            FlexPanelAp flexPanelAp = FileSidebarService.createFlexpanelApNoHis(allDateVersion, appCache,
                    pageName, pageName, FLEX_LIST);
            // 嵌入FlexPanelAp
            if( null != flexPanelAp) {
                view.updateControlMetadata(FLEX_LIST, flexPanelAp.createControl());
            }
            // 展示编辑历史页
            showEntryHisPage(allDateVersion, pageName, FLEX_LIST);
        }
    }

    /**
     * Opens one list form per version in containers named panelKey plus the index, passing the
     * record filter, the version date and lookup maps to each form, then shows the list panel. An
     * empty or null version list falls back to the blank page.
     */
    public void showEntryHisPage(List<Map<Date, List<DynamicObject>>> allDateVersion, String cacheKey, String panelKey) {
        if (null == allDateVersion || allDateVersion.size() <= 0) {
            LOGGER.info("FileSideMulListPlugin createAndEmbedList showEntryHisPage isEmpty");
            showEmptyPage(panelKey);
            return;
        }

        // All versions' records are flattened into one list so the school-type and rank-status
        // maps are computed once and shared by every version's form.
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(16);
        for (Map<Date, List<DynamicObject>> dateListMap : allDateVersion) {
            dateListMap.forEach((key, value) -> {
                list.addAll(value);
            });
        }
        Map<Long, String> schoolTypeMap = AdjFileFormHelper.getSchoolType(list);
        Map<Long, Boolean> rankStatusMap = AdjFileFormHelper.itemUseRankFlag(list);
        for (int i = 0; i < allDateVersion.size(); i++) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // With three versions and panelKey "flexlist", the forms open in "flexlist0",
            // "flexlist1" and "flexlist2".
            listShowParameter.getOpenStyle().setTargetKey(panelKey + String.valueOf(i));
            listShowParameter.setFormId(HSBP_NOSRCH_TIMELINE_LIST);
            listShowParameter.setBillFormId(cacheKey);
            listShowParameter.setCustomParam("schoolTypeMap", schoolTypeMap);
            listShowParameter.setCustomParam("rankStatusMap", rankStatusMap);
            listShowParameter.setCustomParam("LAST_FLEX", Boolean.FALSE);
            listShowParameter.setMultiSelect(false);
            // Only the final container gets LAST_FLEX true; e.g. with three versions only index 2
            // does.
            if (i == allDateVersion.size() - 1) {
                listShowParameter.setCustomParam("LAST_FLEX", Boolean.TRUE);
            }
            Map<Date, List<DynamicObject>> dateListMap = allDateVersion.get(i);
            Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
            Set<Long> decadjrelpersonIds = Sets.newHashSetWithExpectedSize(10);
            Set<Long> adjFileIds = Sets.newHashSetWithExpectedSize(10);
            dateListMap.forEach((key,value) -> {
                ids.addAll(value.stream().map(object -> object.getLong("id")).collect(Collectors.toSet()));
                // Ids of zero or less are dropped from the file and related-person sets, so those
                // conditions are added only when at least one positive id exists.
                Set<Long> salaryadjFileIds = value.stream().map(object -> object.getLong("salaryadjfile.id")).filter(aLong -> aLong > 0L).collect(Collectors.toSet());
                Set<Long> relPersonIds = value.stream().map(object -> object.getLong("relpersonid")).filter(aLong -> aLong > 0L).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(relPersonIds)) {
                    decadjrelpersonIds.addAll(relPersonIds);
                }
                if (!CollectionUtils.isEmpty(salaryadjFileIds)) {
                    adjFileIds.addAll(salaryadjFileIds);
                }
                // If a version map holds more than one date, each date overwrites "bsed", so the
                // form gets whichever date is iterated last.
                listShowParameter.setCustomParam("bsed", I18nServiceHelper.dateFormat(key));
            });
            // The record ids always restrict the list; the person and file conditions narrow it
            // further only when their sets are non-empty.
            QFilter filter = new QFilter("id", "in", ids);
            // 加入关联人员和调薪档案的过滤条件
            if (!CollectionUtils.isEmpty(decadjrelpersonIds)) {
                // The same related-person ids are applied to both the related-person entity id and
                // the record's relpersonid field.
                filter.and("hcdm_decadjrelperson.id", "in", decadjrelpersonIds);
                filter.and("relpersonid", "in", decadjrelpersonIds);
            }
            if (!CollectionUtils.isEmpty(adjFileIds)) {
                filter.and("salaryadjfile.id", "in", adjFileIds);
            }
            ListFilterParameter filterParams = listShowParameter.getListFilterParameter();
            filterParams.setQFilters(Collections.singletonList(filter));
            this.getView().showForm(listShowParameter);
        }

        // Runs after all forms are opened, so the blank page is hidden and the list panel shown
        // only once every version has its container.
        this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_EMPTY});
        this.getView().setVisible(Boolean.TRUE, new String[]{panelKey});
    }

    /**
     * 展示空白页
     *
     * @param panelKey 需要隐藏的面板标识
     */
    private void showEmptyPage(String panelKey) {
        // The service fills the blank panel first; then the given panel is hidden and the blank
        // one shown, the reverse of the visibility set in showEntryHisPage.
        FileSidebarService.showEmptyPage(FLEX_EMPTY, this.getView());
        this.getView().setVisible(Boolean.FALSE, new String[]{panelKey});
        this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_EMPTY});
    }

}
