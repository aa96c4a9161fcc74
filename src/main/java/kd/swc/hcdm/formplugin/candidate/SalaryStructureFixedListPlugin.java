/*
 * Gives the base fixed-field list plugin the columns to keep fixed: creating organisation name,
 * fseq, name and number.
 */
package kd.swc.hcdm.formplugin.candidate;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 *
 * @Description 固定字段动态表单列表插件
 *
 */
public class SalaryStructureFixedListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        List<String> fieldList = new ArrayList<String>(3);
        fieldList.add("createorg.name");
        fieldList.add("fseq");
        fieldList.add("name");
        fieldList.add("number");
        return fieldList;
    }
}
