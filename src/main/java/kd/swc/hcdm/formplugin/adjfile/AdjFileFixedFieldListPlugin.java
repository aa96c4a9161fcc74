/*
 * Supplies the list columns to keep fixed for the salary adjustment file list: none for a history
 * list, otherwise sequence, history version, person name, employee number and number, in that
 * order.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;

/**
 * 薪酬调整档案 - 业务信息维护 列表
 */
public class AdjFileFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        if (BaseDataHisHelper.isHisList(this.getView())) {
            return Lists.newArrayList();
        }
        List<String> fieldList = new ArrayList<>(4);
        fieldList.add("fseq");
        fieldList.add("hisversion");
        fieldList.add("person.name");
        fieldList.add("employee.empnumber");
        fieldList.add("number");
        return fieldList;
    }

}
