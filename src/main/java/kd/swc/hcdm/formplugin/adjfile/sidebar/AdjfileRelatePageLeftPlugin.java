/*
 * Hides sidebar entries the user may not see. After binding, each container in flexpanelrelateinfo
 * takes its entity key from its first child and drops everything from "viewhis" on. The container
 * is hidden when AdjFileFormHelper.hasPerm denies that entity for the file id in
 * key_custom_param_fileid.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;

/**
 * 变动单相关信息侧栏，按权限隐藏无权查看的项
 */
public class AdjfileRelatePageLeftPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Container container = (Container) this.getControl("flexpanelrelateinfo");
        for (Control control : container.getItems()) {
            Container containerLabel = (Container) control;
            String entityId = ((Control)containerLabel.getItems().get(0)).getKey();
            String fileId = (String) getView().getFormShowParameter().getCustomParam("key_custom_param_fileid");
            // A key without "viewhis" is used whole.
            String mainEntityId = entityId.split("viewhis")[0];
            if (!AdjFileFormHelper.hasPerm(mainEntityId,  fileId)) {
                this.getView().setVisible(Boolean.FALSE, control.getKey());
            }
        }
    }



}
