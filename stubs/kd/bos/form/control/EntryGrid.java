// Platform stand-in: the grid of an entry: its column controls, selected rows, paging (page index and size, the rows
// of a page), rows typed in by number, cell formats, row colours, link clicks, and the listeners told as rows are bound
// and cells packaged (a shown row's operation columns); as the callback of forms it shows, it hears their closing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid implements ICloseCallBack {
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private String entryKey;
    private boolean splitPage;
    private int pageRow;
    private int currentPageIndex = 1;
    private DynamicObject[] pageData = new DynamicObject[0];

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    protected IDataModel getModel() {
        return view.getModel();
    }

    /** The column controls of the grid. */
    public List<Control> getControls() {
        return getItems();
    }

    /** The grid is set up; nothing more to do in the stand-in. */
    public void endInit() {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The user clicks the link of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    /** The grid binds its rows: its bind-data listeners are told; rows selected on the client before are no longer. */
    public void bindData(List<RowDataEntity> rows) {
        selectRows = new int[0];
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, rows));
        }
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    public List<EntryGridSetRowDataListener> getSetRowDataListeners() {
        return setRowDataListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** A cell is packaged for display: the listeners may change its formatted value. */
    public Object packageData(PackageDataEvent event) {
        for (PackageDataListener listener : packageDataListeners) {
            listener.packageData(event);
        }
        return event.getFormatValue();
    }

    /**
     * A row is shown: each operation column of the grid (the form's metadata "operationcolumns": column key to its
     * "entry" and its "items", the operation keys) is packaged with the row, and the listeners may lock or hide its
     * items. Returns the columns as shown, e.g. ", operationcolumnap=[donothing_preview, donothing_repeatsend(locked)]".
     */
    public String packageRow(int row) {
        com.alibaba.fastjson.JSONObject columns = view instanceof kd.bos.mvc.form.FormView
            ? ((kd.bos.mvc.form.FormView) view).getMeta().getJSONObject("operationcolumns") : null;
        StringBuilder shown = new StringBuilder();
        if (columns == null || row >= getRowCount()) {
            return "";
        }
        for (String column : columns.keySet()) {
            com.alibaba.fastjson.JSONObject meta = columns.getJSONObject(column);
            if (!getEntryKey().equals(meta.getString("entry"))) {
                continue;
            }
            List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
            for (String operationKey : meta.getJSONArray("items").toJavaList(String.class)) {
                items.add(new kd.bos.form.operatecol.OperationColItem(operationKey));
            }
            DynamicObject rowData = getModel().getEntryEntity(getEntryKey()).get(row);
            Object value = packageData(new PackageDataEvent(view.getControl(column), rowData, items));
            shown.append(", ").append(column).append('=').append(value instanceof List
                ? ((List<?>) value).stream().filter(i -> !(i instanceof kd.bos.form.operatecol.OperationColItem)
                    || ((kd.bos.form.operatecol.OperationColItem) i).isVisible()).collect(java.util.stream.Collectors.toList())
                : value);
        }
        return shown.toString();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** The client-side state (selected rows, page index) of the grid this one replaces under the same key. */
    public void takeClientState(EntryGrid old) {
        this.selectRows = old.selectRows;
        this.currentPageIndex = old.currentPageIndex;
    }

    /** The grid's state on the client: the focused row is the entry's current row. */
    public GridState getEntryState() {
        GridState state = new GridState();
        state.setFocusRow(view.getModel().getEntryCurrentRowIndex(getEntryKey()));
        state.setSelectedRows(selectRows);
        state.setPageRows(splitPage ? pageRow : null);
        state.setCurrentPageIndex(currentPageIndex);
        return state;
    }

    /** The number of rows of the entry. */
    public int getRowCount() {
        return getModel().getEntryRowCount(getEntryKey());
    }

    /** Called before the rows of a page are fetched; true when the grid has prepared them itself. */
    protected boolean onFetchPageData(int pageIndex, int pageSize) {
        return false;
    }

    /** The entry rows from startRowIndex up to (not including) endRowIndex. */
    protected DynamicObject[] getEntryDataEntities(int startRowIndex, int endRowIndex) {
        List<DynamicObject> rows = getModel().getEntryEntity(getEntryKey());
        int end = Math.min(endRowIndex, rows.size());
        return startRowIndex >= end ? new DynamicObject[0] : rows.subList(startRowIndex, end).toArray(new DynamicObject[0]);
    }

    /** Shows the page (from 1): the rows of the page are fetched. */
    public void setPageIndex(int pageIndex) {
        currentPageIndex = pageIndex;
        int total = getRowCount();
        int size = pageRow > 0 ? pageRow : Math.max(total, 1);
        onFetchPageData(pageIndex, size);
        pageData = getEntryDataEntities((pageIndex - 1) * size, Math.min(pageIndex * size, total));
        view.getClientProxy().invokeControlMethod(key, "setPageIndex", pageIndex);
    }

    /** The rows of the page shown last (setPageIndex). */
    public DynamicObject[] getPageData() {
        return pageData;
    }

    /** The view is updated: a grid that loads its own pages fetches and binds its current page again; others keep their rows. */
    public void updateRows() {
    }

    /** Changes the page size and shows the first page. */
    public void setPageRows(int pageRows) {
        this.pageRow = pageRows;
        setPageIndex(1);
    }

    /** Rows typed (or pasted) into the grid, one map of field values each, base data given by number; rows are added as needed. */
    public void setRowDataByNumber(List<Map<String, Object>> rowData) {
        IDataModel model = getModel();
        for (int row = 0; row < rowData.size(); row++) {
            if (row >= model.getEntryRowCount(getEntryKey())) {
                model.createNewEntryRow(getEntryKey());
            }
            for (Map.Entry<String, Object> cell : rowData.get(row).entrySet()) {
                if (model.getProperty(cell.getKey()) instanceof BasedataProp && cell.getValue() != null) {
                    model.setItemValueByNumber(cell.getKey(), String.valueOf(cell.getValue()), row);
                } else {
                    model.setValue(cell.getKey(), cell.getValue(), row);
                }
            }
        }
    }

    /** The set-up of the grid's columns (hidden, frozen) by field key, kept by the view. */
    public void initGridConfig(Map<String, GridConfigurationRow> config) {
        view.getClientProxy().invokeControlMethod(key, "initGridConfig", new LinkedHashMap<>(config));
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void focusCell(int row, String fieldKey) {
        view.getClientProxy().invokeControlMethod(key, "focusCell", row, fieldKey);
    }

    public void setRowBackcolor(String color, int[] rows) {
        view.getClientProxy().invokeControlMethod(key, "setRowBackcolor", color, rows);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.getClientProxy().invokeControlMethod(key, "setColumnProperty", fieldKey, property, value);
    }

    public void setMustInput(String fieldKey, Boolean mustInput) {
        view.setMustInput(Boolean.TRUE.equals(mustInput), fieldKey);
    }

    /** The format (currency and the like) that a field's cells are shown with. */
    public void setFmtInfo(IDataEntityProperty property, DynamicObject fmt) {
        view.getClientProxy().invokeControlMethod(key, "setFmtInfo", property.getName(), fmt == null ? null : fmt.getPkValue());
    }

    public void updateCellFmt(List<String> fieldKeys, int row) {
        view.getClientProxy().invokeControlMethod(key, "updateCellFmt", Arrays.toString(fieldKeys.toArray()), row);
    }
}
