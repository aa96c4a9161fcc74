// Platform stand-in: builds actions sent to the client, such as the styles of grid cells.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public final class ClientActions {
    private ClientActions() {
    }

    public static CellStyleAction createCellStyle() {
        return new CellStyleAction();
    }

    /** Styles of cells, sent to a grid of the client. */
    public static class CellStyleAction {
        private final List<CellStyle> cellStyles = new ArrayList<>();

        public CellStyleAction addAll(List<CellStyle> styles) {
            cellStyles.addAll(styles);
            return this;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            proxy.invokeControlMethod(key, "setCellStyle", new ArrayList<>(cellStyles));
        }
    }
}
