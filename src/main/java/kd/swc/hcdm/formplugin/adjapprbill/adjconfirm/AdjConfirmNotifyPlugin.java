/*
 * Shows an employee's salary-adjustment confirmation notice and records whether they confirm or
 * refuse it. Before data binding it resolves the confirm-person id from the form's custom
 * parameters and hides all four buttons. If the auth time is missing or older than 30 minutes, it
 * opens a login form instead; otherwise it loads the notice content and reveals the template's
 * buttons. The visible button keys go into the page cache as JSON for the click handler. A click
 * re-checks the session, calls the service to agree or refuse, writes an operation log and swaps
 * the pressed button for its disabled "already" counterpart.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmTplShow;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;

/**
 * 
 * @Description 调薪确认通知函插件 
 */
public class AdjConfirmNotifyPlugin extends AbstractBasePlugIn implements ClickListener {

    /**
     * One service instance per plugin instance, used for the notice query and for recording agree
     * and refuse responses.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * 拒绝
     */
    private static final String REFUSE = "refuse";
    /**
     * 确认
     */
    private static final String CONFIRM = "confirm";
    /**
     * 已拒绝
     */
    private static final String REFUSE_ALREADY = "refusealready";
    /**
     * 已确认
     */
    private static final String CONFIRM_ALREADY = "confirmalready";
    
    /**
     * Key of the control holding the notice HTML: a rich text editor on PC clients, an Html
     * control on other clients.
     */
    private static final String CONFIRM_TEXT = "confirmtext";
    /**
     * 员工调薪确认人ID
     */
    private static final String ADJCONFIRMPERSONID = "adjConfirmPersonId";
    /**
     * 会话时长 单位毫秒
     */
    private static final int SESSION_TIME_LIMIT = 1800000;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the two action buttons get listeners; the "already" controls are display-only and
        // never raise clicks here.
        Button refuse = this.getControl(REFUSE);
        Button confirm = this.getControl(CONFIRM);
        refuse.addClickListener(this);
        confirm.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(
                ResManager.loadKDString("调薪确认通知单", "AdjConfirmNotifyPlugin_0", "swc-hcdm-formplugin", new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The id arrives either as a Long under adjConfirmPersonId or as a String under pkId. A
        // non-numeric pkId makes the parse below throw NumberFormatException.
        Long adjConfirmPersonId = (Long) showParameter.getCustomParam(ADJCONFIRMPERSONID);
        if (adjConfirmPersonId == null) {
            Object pkId = showParameter.getCustomParam("pkId");
            if (null == pkId) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无效的链接。", "AdjConfirmNotifyPlugin_3", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            adjConfirmPersonId = Long.parseLong((String) showParameter.getCustomParam("pkId"));
        }
        // Everything is hidden first, so a timed-out session shows no buttons and setButtonVisible
        // reveals only the template's keys.
        this.getView().setVisible(Boolean.FALSE, new String[] { REFUSE, CONFIRM, REFUSE_ALREADY, CONFIRM_ALREADY });
        Long authtime = (Long) showParameter.getCustomParam("authtime");
        String client = this.getFormClient(showParameter);
        // On timeout the login form opens and no notice content is loaded.
        if (checkSessionLimit(authtime)) {
            openAdjConfirmLoginForm(adjConfirmPersonId, client);
        } else {
            Map<Long, Map<String, Object>> adjConfirmNotify = adjApprovalApplicationService.queryAdjConfirmNotify(adjConfirmPersonId);
            Map<String, Object> contentMap = adjConfirmNotify.get(adjConfirmPersonId);
            // The query result is assumed to hold an entry for this id with a template; a missing
            // entry would fail here with a NullPointerException.
            DynamicObject adjConfirmTemplate = (DynamicObject)contentMap.get("adjConfirmTemplate");
            String buttonselect = adjConfirmTemplate.getString("buttonselect");
            boolean pcSource = AdjConfirmHelper.isPcSource(client);
            if(pcSource) {
            	RichTextEditor richTextEditor = (RichTextEditor)this.getView().getControl(CONFIRM_TEXT);                     
                richTextEditor.setText((String)contentMap.get("htmlText"));
            }else {
            	Html html  = this.getControl(CONFIRM_TEXT);
            	html.setConent((String)contentMap.get("htmlText"));
            } 
            // The template stores comma-separated button codes. Blank entries are dropped, so
            // "1,,2" yields ["1","2"] before the codes are mapped to control keys.
            String[] selects = buttonselect.split(",");                    
            List<String> selectList = new ArrayList<>(selects.length);
            for (String select : selects) {
                if(StringUtils.isNotBlank(select)) {
                    selectList.add(select);
                }
            }
            //已经点过确认/拒绝按钮后
            String confirmStatus = (String)contentMap.get("confirmstatus");
            List<String> keys = AdjConfirmTplShow.getKeysByCode(selectList);
            // Cached because click events are handled without rerunning beforeBindData; click
            // reads this JSON back.
            this.getView().getPageCache().put("selectList", JSON.toJSONString(keys));
            // Passing the stored status lets a notice that was already answered open with the
            // matching disabled "already" button.
            this.setButtonVisible(keys, confirmStatus);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long adjConfirmPersonId = (Long) showParameter.getCustomParam(ADJCONFIRMPERSONID);
        if (adjConfirmPersonId == null) {
            // Unlike beforeBindData, pkId is not null-checked here, so a missing id throws.
            adjConfirmPersonId = Long.valueOf((String) showParameter.getCustomParam("pkId"));
        }
        Long authtime = (Long) showParameter.getCustomParam("authtime");
        String client = this.getFormClient(showParameter);
        String selectListJson = this.getView().getPageCache().get("selectList");
        // A fresh list is parsed on every click, which matters because setButtonVisible rewrites
        // entries in place.
        List<String> keys = JSON.parseArray(selectListJson, String.class);
        AdjConfirmFeedbackStatus adjConfirmFeedbackStatus = null;
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), REFUSE)) {
            //会话超时，跳转adjConfirmPersonId对应的调薪登录页面
            if (checkSessionLimit(authtime)) {
                openAdjConfirmLoginForm(adjConfirmPersonId, client);
                return;
            }
            adjApprovalApplicationService.onLineConfirmRefuse(adjConfirmPersonId);
            this.getView().setVisible(Boolean.FALSE, new String[] { REFUSE, CONFIRM });
            adjConfirmFeedbackStatus = AdjConfirmFeedbackStatus.REFUSED;
            MultiLangEnumBridge opName = new MultiLangEnumBridge("放弃", "AdjConfirmNotifyPlugin_1", "swc-hcdm-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("放弃成功","AdjConfirmNotifyPlugin_4","swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), "give up", opName, "", opDesc, new String[0]);
        } else if (StringUtils.equals(source.getKey(), CONFIRM)) {
            if (checkSessionLimit(authtime)) {
                openAdjConfirmLoginForm(adjConfirmPersonId, client);
                return;
            }
            adjApprovalApplicationService.onLineConfirmAgree(adjConfirmPersonId);
            this.getView().setVisible(Boolean.FALSE, new String[] { REFUSE, CONFIRM });
            adjConfirmFeedbackStatus = AdjConfirmFeedbackStatus.CONFIRMED;
            MultiLangEnumBridge opName = new MultiLangEnumBridge("确认", "AdjConfirmNotifyPlugin_2", "swc-hcdm-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("确认成功","AdjConfirmNotifyPlugin_5","swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), "confirm", opName, "", opDesc, new String[0]);
        }
        // Stays null when the click came from neither action button, so visibility is left
        // unchanged.
        if (adjConfirmFeedbackStatus != null) {
            this.setButtonVisible(keys, adjConfirmFeedbackStatus.getCode());
        }
    }

    /**
     * 是否会话超时
     * @param authtime
     * @return true 是
     */
    private boolean checkSessionLimit(Long authtime) {
        // Null counts as expired. With authtime 1000 and a current time of 1,801,001 the
        // difference is 1,800,001, which is over 1,800,000, so it returns true; a difference of
        // exactly 1,800,000 still counts as valid.
        return null == authtime || (System.currentTimeMillis() - authtime > SESSION_TIME_LIMIT);
    }
    
    private String getFormClient(FormShowParameter showParameter) {
        // A form whose model type contains "mobileform" is always treated as "Mobile", whatever
        // client the request context reports.
        return StringUtils.contains(showParameter.getFormConfig().getModelType(), "mobileform") ? "Mobile"
                : RequestContext.get().getClient();
    }
    
    private void openAdjConfirmLoginForm(Long adjConfirmPersonId, String client) {
        // Picks the PC login form or the H5 login form according to the client.
        String formId = AdjConfirmHelper.formShowFormIdBySource(client,
                "hcdm_pcadjlogin", "hcdm_h5adjlogin");
        FormShowParameter showParameter = new FormShowParameter();
        ShowType showType = ShowType.Modal;
        if (!AdjConfirmHelper.isPcSource(client)) {
            // Non-PC clients get a mobile show parameter and a floating window; PC clients get a
            // modal one.
            showParameter = (FormShowParameter) new MobileFormShowParameter();
            showType = ShowType.Floating;
        }
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        // The id is set under both keys, as a Long and as a String, matching the two keys this
        // plugin reads back.
        showParameter.setCustomParam(ADJCONFIRMPERSONID, adjConfirmPersonId);
        showParameter.setParentPageId(this.getView().getFormShowParameter().getPageId());
        showParameter.setCustomParam("pkId", String.valueOf(adjConfirmPersonId));
        this.getView().showForm(showParameter);
    }

    /**
     * With a blank status nothing is made visible, so the buttons hidden during binding stay
     * hidden.
     */
    private void setButtonVisible(List<String> keys, String confirmStatus) {
        if (StringUtils.isBlank(confirmStatus)) {
            return;
        }
        boolean isEnable = false;
        // For example, with keys [refuse, confirm] and status CONFIRMED the list becomes [refuse,
        // confirmalready], and both are shown and disabled. Any other non-blank status shows the
        // keys unchanged and enabled.
        if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
            Collections.replaceAll(keys, CONFIRM, CONFIRM_ALREADY);
            isEnable = true;
        } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
            Collections.replaceAll(keys, REFUSE, REFUSE_ALREADY);
            isEnable = true;
        } 
        for (String key : keys) {
            // After a click, refuse and confirm have already been hidden, so only the keys left in
            // the list after replacement reappear.
            this.getView().setVisible(Boolean.TRUE, new String[] { key });
            if (isEnable) {
                this.getView().setEnable(Boolean.FALSE, new String[] { key });
            }
        }
    }
}
