// Platform stand-in: the view of a list: its columns, rows from the store by the list's filters (and the default values
// of its filter columns), cells packaged through the grid's listeners and the list plugins, selection and focus.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final JSONObject listMeta;
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    protected List<QFilter> treeFilters = new ArrayList<>();
    private boolean providing;

    public ListView(ListShowParameter parameter, JSONObject billMeta, FormView parent, MainEntityType type) {
        super(parameter, billMeta, parent, type);
        JSONObject list = billMeta.getJSONObject("list");
        this.listMeta = list == null ? new JSONObject() : list;
        // a list the metadata gives no columns (a lookup of base data) shows number and name
        for (Object column : listMeta.getJSONArray("columns") == null ? Arrays.asList("number", "name") : listMeta.getJSONArray("columns")) {
            String key = String.valueOf(column).split(":")[0];
            columns.add(new ListColumn(key, "number".equals(key) || "billno".equals(key) || listLinks().contains(key), columns.size()));
        }
        for (Object field : listMeta.getJSONArray("filters") == null ? Collections.emptyList() : listMeta.getJSONArray("filters")) {
            fastFilterColumns.add(new FilterColumn(String.valueOf(field)));
        }
        for (Object pk : parameter.getSelectedRows()) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    private List<String> listLinks() {
        return listMeta.getJSONArray("links") == null ? Collections.emptyList() : listMeta.getJSONArray("links").toJavaList(String.class);
    }

    @Override
    public void print(String text) {
        host.FormHost.print(getBillFormId() + " list", text);
    }

    public JSONObject getListMeta() {
        return listMeta;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    /** The list's rows: stored records meeting the list's filters; with a list entry, one row per entry row. */
    public List<ListRow> rows() {
        SetFilterEvent event = new SetFilterEvent();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(getListShowParameter().getListFilterParameter().getQFilters());
        filters.addAll(treeFilters);
        for (FilterColumn column : fastFilterColumns) {
            if (column.getDefaultValue() != null) {
                String value = String.valueOf(column.getDefaultValue());
                filters.add(value.startsWith("[") && value.endsWith("]")
                    ? new QFilter(column.getFieldName(), "in", Arrays.stream(value.substring(1, value.length() - 1).split(","))
                        .map(String::trim).collect(Collectors.toList()))
                    : new QFilter(column.getFieldName(), "=", value));
            }
            if (!column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        String orderBy = event.getOrderBy() != null ? event.getOrderBy() : getListShowParameter().getListFilterParameter().getOrderBy();
        String entry = listMeta.getString("entry");
        List<ListRow> rows = new ArrayList<>();
        for (DynamicObject obj : Store.find(getEntityId(), filters.toArray(new QFilter[0]), orderBy == null ? null
            : Arrays.stream(orderBy.split(",")).filter(o -> entry == null || !o.trim().startsWith(entry + ".")).collect(Collectors.joining(",")))) {
            if (entry == null) {
                rows.add(new ListRow(obj, null));
            } else {
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                    rows.add(new ListRow(obj, entryRow));
                }
            }
        }
        if (entry == null && !providing) {
            rows = provided(rows);
        }
        // The page is read: the list plugins see its rows before the cells are packaged.
        DynamicObjectCollection page = new DynamicObjectCollection();
        rows.forEach(row -> page.add(row.data));
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(before);
            }
        });
        return rows;
    }

    /** The rows as read from the store, without a list plugin's data provider: what an export queries. */
    public List<ListRow> rowsAsRead() {
        boolean was = providing;
        providing = true;
        try {
            return rows();
        } finally {
            providing = was;
        }
    }

    /** Runs a list event on the list plugins only: a form plugin on a list page hears the form events alone. */
    public void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The rows as the provider that a list plugin hands (beforeCreateListDataProvider) gives them; else as read. */
    private List<ListRow> provided(List<ListRow> rows) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider();
        if (provider == null) {
            return rows;
        }
        provider.setListView(this);
        providing = true;
        try {
            return provider.getData(0, Integer.MAX_VALUE).stream().map(data -> new ListRow(data, null)).collect(Collectors.toList());
        } finally {
            providing = false;
        }
    }

    /** The value of a column for a row: its path read from the row's entry row first, else from the record. */
    public Object cellValue(ListRow row, String column) {
        String path = column;
        for (Object declared : listMeta.getJSONArray("columns") == null ? Collections.emptyList() : listMeta.getJSONArray("columns")) {
            String[] parts = String.valueOf(declared).split(":");
            if (parts[0].equals(column) && parts.length > 1) {
                path = parts[1];
            }
        }
        String entry = listMeta.getString("entry");
        if (entry != null && path.startsWith(entry + ".")) {
            return row.entryRow.get(path.substring(entry.length() + 1));
        }
        Object value = row.data.get(path);
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(item -> item.getString("fbasedataid.name")).collect(Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
    }

    /** The row's cells, each packaged through the list's package-data listeners. */
    public List<String> packagedCells(ListRow row) {
        BillList billList = getControl("billlistap");
        List<String> cells = new ArrayList<>();
        for (IListColumn column : columns) {
            Object value = packageData(billList, new PackageDataEvent(new kd.bos.entity.list.column.ColumnDesc(column.getListFieldKey(),
                column.getListFieldKey()), row.data, cellValue(row, column.getListFieldKey())));
            cells.add(column.getListFieldKey() + "=" + (value instanceof java.util.Date
                ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value) : value));
        }
        if (listMeta.getJSONArray("operations") != null) {
            cells.add("operations=" + packagedOperations(row));
        }
        return cells;
    }

    /** Whether the key is an operation of the list's operation column. */
    public boolean isOperationColumnItem(String key) {
        return listMeta.getJSONArray("operations") != null && listMeta.getJSONArray("operations").contains(key);
    }

    /** A row's operation-column items, as the package-data listeners leave them. */
    private Object packagedOperations(ListRow row) {
        List<OperationColItem> items = listMeta.getJSONArray("operations").stream().map(k -> new OperationColItem(String.valueOf(k)))
            .collect(Collectors.toList());
        return packageData(getControl("billlistap"), new PackageDataEvent(new ListOperationColumnDesc("operatecol"), row.data, items));
    }

    /** Whether a row's operation-column item of the operation is locked, as the package-data listeners leave it. */
    public boolean operationLocked(ListRow row, String operateKey) {
        Object value = packagedOperations(row);
        return value instanceof List && ((List<?>) value).stream().anyMatch(item -> item instanceof OperationColItem
            && operateKey.equals(((OperationColItem) item).getOperationKey()) && ((OperationColItem) item).isLocked());
    }

    /** A cell packaged for display: the grid's package-data listeners, then the list plugins, may change its value. */
    private Object packageData(BillList billList, PackageDataEvent event) {
        billList.packageData(event);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(event);
            }
        });
        return event.getFormatValue();
    }

    public ListSelectedRow toSelectedRow(ListRow row) {
        ListSelectedRow selected = new ListSelectedRow(row.data.getPkValue());
        selected.setNumber(row.data.getString("number"));
        selected.setName(row.data.getString("name"));
        if (row.entryRow != null) {
            selected.setEntryPrimaryKeyValue(row.entryRow.getPkValue());
            selected.setEntryEntityKey(listMeta.getString("entry"));
        }
        return selected;
    }

    public void select(int[] indexes) {
        List<ListRow> rows = rows();
        selectedRows.clear();
        for (int index : indexes) {
            ListSelectedRow selected = toSelectedRow(rows.get(index));
            selected.setRowKey(index);
            selectedRows.add(selected);
        }
        focusRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    /** One row of a list: the record and, for a list of entry rows, the entry row. */
    public static class ListRow {
        public final DynamicObject data;
        public final DynamicObject entryRow;

        public ListRow(DynamicObject data, DynamicObject entryRow) {
            this.data = data;
            this.entryRow = entryRow;
        }
    }

    public static Object pkOf(Object id) {
        return id == null ? null : Store.toId(id);
    }
}
