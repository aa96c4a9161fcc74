// Platform stand-in: gives a list its rows page by page: the records the list's filters leave, in its order.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private ListView listView;

    /** The list whose rows this provider gives. */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /** The rows from index start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(listView.getModel().getDataEntityType(), null);
        List<ListView.ListRow> rows = listView.rows();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i).data);
        }
        return page;
    }
}
