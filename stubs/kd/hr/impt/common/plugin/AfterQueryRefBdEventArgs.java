// Outside module stand-in: the event after an import run looks up base data that the file refers to.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The event after an import run looks up the records of one base-data entity that the file refers to; a plugin
 * may replace the records found.
 */
public class AfterQueryRefBdEventArgs {
    private final String baseDataName;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
