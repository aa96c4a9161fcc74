/*
 * Drives the right-hand related-information panel of an adjustment file. After binding, each entry
 * in flexpanelrelateinfo is hidden unless AdjFileFormHelper.hasPerm allows the entity named by its
 * first child's key, cut at "viewhis", for the file id in the custom parameters. Clicking a label
 * first checks view permission for its related page, which throws on refusal. Only then does it
 * open the related page in a new main tab, copying the caller's custom parameters and taking the
 * form id from the hsbs_entitytype record.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hsbp.business.relatepanel.RelatePageInfo;
import kd.swc.hsbp.business.relatepanel.SWCRelatePanelSetFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCRelatePageRightDynamicPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 变动单侧边栏相关信息插件
 */
public class AdjFileRelatePageRightDynamicPlugin extends SWCRelatePageRightDynamicPlugin {

    private static final Log logger = LogFactory.getLog(AdjFileRelatePageRightDynamicPlugin.class);

    /**
     * Non-label sources are ignored; the permission check comes before showRelatedPage, so a
     * refused user gets an exception instead of a new tab.
     */
    public void click(EventObject evt) {
        if (!(evt.getSource() instanceof Label)) {
            return;
        }
        Label curClickLabel = (Label)evt.getSource();
        String labelName = curClickLabel.getKey();
        logger.info("adj file sidebar click: {}", labelName);
        // 校验页面的查看权限
        checkRelatedPagePerm(labelName);
        // 显示相关信息
        showRelatedPage(labelName);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Container container = (Container) this.getControl("flexpanelrelateinfo");
        for (Control control : container.getItems()) {
            Container containerLabel = (Container) control;
            String entityId = ((Control)containerLabel.getItems().get(0)).getKey();
            String fileId = (String) getView().getFormShowParameter().getCustomParam("key_custom_param_fileid");
            // 截取主实体名称
            String mainEntityId = entityId.split("viewhis")[0];
            logger.info("entityId is {}, entityId split after: {}", entityId, mainEntityId);
            if (!AdjFileFormHelper.hasPerm(mainEntityId,  fileId)) {
                this.getView().setVisible(Boolean.FALSE, control.getKey());
            }
        }
    }

    protected void showRelatedPage(String currentRelatePageName) {
        logger.info("show related page: {}", currentRelatePageName);
        String currentObjectPKId = null;
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The pk comes from BaseShowParameter when the sidebar was opened with one, otherwise from
        // the currentObjectPKId custom parameter.
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) formShowParameter;
            currentObjectPKId = baseShowParameter.getPkId().toString();
        } else {
            currentObjectPKId = (String)formShowParameter.getCustomParam("currentObjectPKId");
        }

        String reateEntityTypeId = (String)formShowParameter.getCustomParam("hsbs_entitytype_id");
        String caption = (String)formShowParameter.getCustomParam("caption");
        Map<String, String> pageIconMap = (Map)formShowParameter.getCustomParam("pageIcons");
        Map<String, Object> customVariablesMap = (Map)formShowParameter.getCustomParam("customvariables");
        Map<String, String> customPKFilterMap = (Map)formShowParameter.getCustomParam("customPKFilter");
        Object isHistoryPage = formShowParameter.getCustomParam("isHistoryPage");
        FormShowParameter pageFormShowParameter = new FormShowParameter();
        pageFormShowParameter.setCustomParam("currentRelatePage", currentRelatePageName);
        pageFormShowParameter.setCustomParam("currentObjectPKId", currentObjectPKId);
        pageFormShowParameter.setCustomParam("hsbs_entitytype_id", reateEntityTypeId);
        pageFormShowParameter.setCustomParam("pageIcons", pageIconMap);
        pageFormShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        pageFormShowParameter.setCustomParam("customvariables", customVariablesMap);
        pageFormShowParameter.setCustomParam("customPKFilter", customPKFilterMap);
        // isHistoryPage is forwarded only when non-empty, while isRelatedInfo is always set to
        // true for the opened page.
        if (ObjectUtils.isNotEmpty(isHistoryPage)) {
            pageFormShowParameter.setCustomParam("isHistoryPage", isHistoryPage);
        }
        pageFormShowParameter.setCustomParam("isRelatedInfo", Boolean.TRUE);
        //传入关联fileid
        pageFormShowParameter.setCustomParam("key_custom_param_fileid", formShowParameter.getCustomParam("key_custom_param_fileid"));
        // The target form id is the number of the relatepageinfo referenced by the hsbs_entitytype
        // record with this id; hsbs_entitytype_id must hold a numeric string, since Long.valueOf
        // throws otherwise.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_entitytype");
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(reateEntityTypeId));
        QFilter[] idFilterArray = {idFilter};
        DynamicObject entityTypeDynamicObj = serviceHelper.queryOne("id,name,relatepageinfo", idFilterArray);
        String relatePageName = entityTypeDynamicObj.getDynamicObject("relatepageinfo").getString("number");
        pageFormShowParameter.setFormId(relatePageName);
        // The caption overrides the form's default only when non-empty.
        if (!SWCStringUtils.isEmpty(caption)) {
            pageFormShowParameter.setCaption(caption);
        }

        view.showForm(pageFormShowParameter);
    }

    private void checkRelatedPagePerm(String labelName) {
        RelatePageInfo relatePageInfo = getRelatePageInfo(labelName);
        // The permission check is made only when a RelatePageInfo exists for the label; otherwise
        // the page opens without it.
        if (null != relatePageInfo) {
            this.checkPermission("47150e89000000ac",
                ResManager.loadKDString("查看", "AdjFileRelatePageRightDynamicPlugin_0",
                    "swc-hcdm-formplugin", new Object[0]), relatePageInfo);
        }
    }

    private void checkPermission(String permItemId, String opName, RelatePageInfo relatePageInfo) {
        // The current user id is parsed from the request context and checked against the related
        // page's number with the given permission item; a refusal raises KDBizException with the
        // localized tip for opName.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "0VO5EV13=I9W",
            relatePageInfo.getPageNumber(), permItemId);
        if (!hasPerm) {
            throw new KDBizException(SWCPermissionServiceHelper.getNoPermTips(opName));
        }
    }

    private RelatePageInfo getRelatePageInfo(String labelName) {
        String relateEntityTypeId =
            (String)this.getView().getFormShowParameter().getCustomParam("hsbs_entitytype_id");
        // The lookup uses the hsbs_entitytype_id parameter and the label key, with 0L as the last
        // argument.
        RelatePageInfo relatePageInfo = SWCRelatePanelSetFactory.getRelatePageInfo(relateEntityTypeId, labelName, 0L);
        return relatePageInfo;
    }
}
