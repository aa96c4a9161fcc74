// Platform stand-in: the grid of a list: the bill form it lists, its columns and rows (from its view), the
// user's saved column settings, and the listeners told as each cell is packaged for display.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();
    private String billFormId;

    public BillList(String key) {
        super(key);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public Object packageData(PackageDataEvent event) {
        for (PackageDataListener listener : packageDataListeners) {
            listener.packageData(event);
        }
        return event.getFormatValue();
    }

    /** The bill form listed: the one set, else the list view's. */
    public String getBillFormId() {
        if (billFormId == null && view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity listed: the bill form's. */
    public String getEntityId() {
        return getBillFormId();
    }

    /** The columns the list shows. */
    public List<IListColumn> getShowListColumns() {
        return view instanceof ListView ? ((ListView) view).getColumns() : Collections.emptyList();
    }

    /** The user's saved column settings (maps of listFieldKey, visible, width, ...); none in the stand-in. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    /** What the list was opened for; null outside a list view. */
    public Context getContext() {
        return view instanceof ListView ? new Context(((ListView) view).getListShowParameter().isLookUp()) : null;
    }

    /** The rows selected; none when the grid sits in a plain form (such as the template list of a download page). */
    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** All rows the list shows now, as selected rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            List<ListView.ListRow> rows = list.rows();
            for (int i = 0; i < rows.size(); i++) {
                ListSelectedRow row = list.toSelectedRow(rows.get(i));
                row.setRowKey(i);
                all.add(row);
            }
        }
        return all;
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    /** What a list was opened for: as a lookup (selection) list or not. */
    public static class Context {
        private final boolean lookup;

        public Context(boolean lookup) {
            this.lookup = lookup;
        }

        public boolean isLookup() {
            return lookup;
        }
    }
}
