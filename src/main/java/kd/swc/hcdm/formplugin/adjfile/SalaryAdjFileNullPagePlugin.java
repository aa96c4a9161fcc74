/*
 * Shows an empty-state card for one part of a page. Before binding, it reads the file status and
 * entity id from the custom parameters, fills the "cardname" label from a localized pattern and
 * the part name, and hides the add entry for statuses A, B and E. A click on "newlabel" runs
 * donothing_addnew on the parent view with the entity id attached, then forwards the parent's
 * resulting actions to the client.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryAdjFileNullPagePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The click handler below acts only on newlabel, which is registered here.
        addClickListeners("newlabel");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // status can be null if the opener did not pass key_custom_param_filestatus; it is then
        // neither "E" nor A/B, so the "暂无" text is used and the add entry stays visible.
        String status = (String) formShowParameter.getCustomParam("key_custom_param_filestatus");

        // E状态时label显示“无xx”，其余显示“暂无xx”
        boolean isAbandoned = SWCStringUtils.equals(status, "E");
        String pre;
        if (isAbandoned) {
            pre = ResManager.loadKDString("无%s", "SalaryAdjFileNullPagePlugin_0", "swc-hcdm-formplugin");
        } else {
            pre = ResManager.loadKDString("暂无%s", "SalaryAdjFileNullPagePlugin_1", "swc-hcdm-formplugin");
        }

        Label label = (Label) getControl("cardname");
        String entityId = (String) formShowParameter.getCustomParam("key_custom_param_entityid");
        String pageName = SalaryAdjFilePartViewEnum.getNameByEntityId(entityId);
        // Each pattern has one %s that receives the part name, so pattern "无%s" with name X gives
        // "无X". Locale.ROOT keeps formatting off the server default locale. A null pageName would
        // print as "null".
        label.setText(String.format(Locale.ROOT, pre, pageName));

        // A、B、E状态时隐藏新增入口
        if (SWCStringUtils.equals(status, "B")
            || SWCStringUtils.equals(status, "A") || SWCStringUtils.equals(status, "E")) {
            // dotlabel is hidden together with newlabel so that no separator is left beside a
            // missing entry.
            getView().setVisible(Boolean.FALSE, "newlabel", "dotlabel");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "newlabel":
                sendAddNewToParent();
                break;
            default:
                break;
        }
    }

    private void sendAddNewToParent() {
        // 触发父视图的“新增”操作
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String entityId = (String) formShowParameter.getCustomParam("key_custom_param_entityid");
        OperateOption option = OperateOption.create();
        // var_entityid tells the parent which part the request came from, because the parent's
        // operation has no other link to this child page.
        option.setVariableValue("var_entityid", entityId);
        // The operation runs on the parent view, so its UI actions queue there and not in this
        // child's response.
        parentView.invokeOperation("donothing_addnew", option);

        // 将父视图的指令发送到前端
        view.sendFormAction(parentView);
    }
}
