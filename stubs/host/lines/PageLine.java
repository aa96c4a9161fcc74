// Runner: the script line "page <grid> [<page>]": the client shows a page (from 1) of a grid of the active form that fetches its own rows; the rows are printed.
package host.lines;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

import host.FormHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class PageLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String[] parts = rest.split("\\s+");
        int page = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        FormView view = FormHost.active();
        EntryGrid grid = view.getControl(parts[0]);
        int total = grid.getRowCount();
        int size = grid.getPageRow() > 0 ? grid.getPageRow() : Math.max(total, 1);
        DynamicObject[] rows;
        try {
            Method fetch = EntryGrid.class.getDeclaredMethod("onFetchPageData", int.class, int.class);
            fetch.setAccessible(true);
            fetch.invoke(grid, page, size);
            Method entities = EntryGrid.class.getDeclaredMethod("getEntryDataEntities", int.class, int.class);
            entities.setAccessible(true);
            rows = (DynamicObject[]) entities.invoke(grid, (page - 1) * size, Math.min(page * size, total));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
        view.print(parts[0] + " page " + page + ": " + rows.length + " of " + total + " rows");
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            view.print("  row " + ((page - 1) * size + i) + ": " + row.getValues().entrySet().stream()
                .filter(e -> e.getValue() != null && !"id".equals(e.getKey()) && !"".equals(e.getValue()))
                .map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(", ")));
        }
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getPkValue() + "(" + (obj.getString("number") == null ? "" : obj.getString("number")) + ")";
        }
        return String.valueOf(value);
    }
}
