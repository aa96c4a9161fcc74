/*
 * Supplies the number and name fields as the fixed fields that the base dynamic-column list plugin
 * asks for.
 */
package kd.swc.hcdm.formplugin.coefficient;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * 薪酬动态列插件
 * swc.hcdm.formplugin.coefficient.HCDMFixedFieldListPlugin
 *
 */
public class HCDMFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        // Builds a new list in that order on every call.
        List<String> coefficientFixFieldList = new ArrayList<>();
        coefficientFixFieldList.add("number");
        coefficientFixFieldList.add("name");
        return coefficientFixFieldList;
    }
}
