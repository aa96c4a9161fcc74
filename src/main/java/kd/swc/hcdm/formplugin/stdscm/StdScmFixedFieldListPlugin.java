/*
 * Gives the base fixed-field list plugin the columns to freeze in the salary standard comparison
 * scheme list: "fseq", "number" and "name", in that order.
 */
package kd.swc.hcdm.formplugin.stdscm;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;

/**
 * @Description 薪酬标准对照方案固定列插件
 */
public class StdScmFixedFieldListPlugin extends HCDMBaseFixedFieldListPlugin {

    @Override
    protected List<String> getFixFieldList() {
        // 需要冻结的字段标识列表
        List<String> stdscmFixFieldList = new ArrayList<>(4);
        stdscmFixFieldList.add("fseq");
        stdscmFixFieldList.add("number");
        stdscmFixFieldList.add("name");
        return stdscmFixFieldList;
    }
}
