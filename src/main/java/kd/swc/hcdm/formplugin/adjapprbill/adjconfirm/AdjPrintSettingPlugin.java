/*
 * Turns the AdjConfirmBaseEdit form into a print-settings dialog. After binding it hides four tab
 * pages and the tab navigation bar. When OK is clicked, it returns the button key to the parent
 * page.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 打印设置弹出框
 */
public class AdjPrintSettingPlugin extends AdjConfirmBaseEdit{

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // With these tabs hidden and navigation turned off, the user sees only the tab pages not
        // listed here.
        getView().setVisible(Boolean.FALSE, new String[]{"tabpageap4","tabpageap1","tabpageap2","tabpageap"});
        Map<String, Object> map = new HashMap<>();
        map.put("hideNav", true);
        getView().updateControlMetadata("tabap", map);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // The comparison ignores case, and the string "btnok" itself is the data handed back to
        // the parent.
        if (StringUtils.equalsIgnoreCase("btnok", controlKey)){
            getView().returnDataToParent(controlKey);
        }
    }
}
