/*
 * Default implementation of the print extension point. AdjConfirmPrintPlugin hands it to the
 * plugin proxy as the base plugin, and its modifyDataRowValue leaves the event untouched.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IAdjConfirmPrintExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AdjConfirmPrintEvent;

public class AdjConfirmPrintExtPlugin implements IAdjConfirmPrintExtPlugin {

    /**
     * 可以对数据集进行加工处理
     * @param event 触发事件对象
     */
    @Override
    public void modifyDataRowValue(AdjConfirmPrintEvent event) {

    }
}
