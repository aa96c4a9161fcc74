/*
 * Supplies the four columns that the base fixed-field list plugin keeps frozen for this
 * application list: the row sequence, the avatar, and the candidate's name and number.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * 人员待定薪调整申请单——单人冻结字段
 */
public class CandSetSalApplFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        List<String> fieldList = new ArrayList<>(4);
        fieldList.add("fseq");
        fieldList.add("avatar");
        fieldList.add("candidate.name");
        fieldList.add("candidate.number");
        return fieldList;
    }
}
