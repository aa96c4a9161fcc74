// Platform stand-in: the grid of a list; tells its listeners as each cell is packaged for display.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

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

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }
}
