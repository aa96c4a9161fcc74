// Runner: the script line "page <grid> [<page>]": the client shows a page (from 1) of a grid of the active form that fetches its own rows; the rows are printed.
package host.lines;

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
        // the grid's own page change, as a user's page click: a grid that saves its changed rows first does so
        grid.setPageIndex(page);
        int total = grid.getRowCount();
        int size = grid.getPageRow() > 0 ? grid.getPageRow() : Math.max(total, 1);
        DynamicObject[] rows = grid.getPageData();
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
