/*
 * Marks list columns as fixed before the grid is built, using the field keys a subclass returns.
 * Lookup lists skip this, so their columns stay unfixed.
 */
package kd.swc.hcdm.formplugin;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 字段固定插件
 *
 */
public abstract class HCDMBaseFixedFieldListPlugin extends AbstractListPlugin {

    /**
     * 返回固定的字段列表
     */
    protected abstract List<String> getFixFieldList();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            // 查找界面，直接返回不设置字段固定
            return;
        }
        List<String> fixedFieldKeyList = getFixFieldList();
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            // getFixFieldList must not return null. Keys are matched exactly, a key that matches
            // no column has no effect, and duplicate keys do no harm.
            if (fixedFieldKeyList.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

}
