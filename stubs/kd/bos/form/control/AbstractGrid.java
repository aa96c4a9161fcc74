// Platform stand-in: the base of grids: a container of column controls, with the grid's client state
// (focused and selected rows, paging).
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    /** The state of a grid on the client: focused row, selected rows and the page shown. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private Integer currentPageIndex = 1;
        private Integer pageRows;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(Integer currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public void setPageRows(Integer pageRows) {
            this.pageRows = pageRows;
        }
    }
}
