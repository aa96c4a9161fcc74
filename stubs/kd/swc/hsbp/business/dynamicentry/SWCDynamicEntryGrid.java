// Outside module stand-in: the base of entry grids that load their rows page by page instead of holding them all.
package kd.swc.hsbp.business.dynamicentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.EntryGrid;

/**
 * The base of entry grids that load their rows page by page (from the database) instead of holding them all in the
 * model: subclasses fetch the rows of a page and count the rows; paging is the platform grid's. When the view is
 * updated the grid fetches its current page again and binds its rows.
 */
public class SWCDynamicEntryGrid extends EntryGrid {
    @Override
    public void updateRows() {
        int size = getPageRow() > 0 ? getPageRow() : getRowCount();
        int pageIndex = getEntryState().getCurrentPageIndex();
        onFetchPageData(pageIndex, size);
        DynamicObject[] page = getEntryDataEntities((pageIndex - 1) * size, pageIndex * size);
        List<RowDataEntity> rows = new ArrayList<>(page.length);
        for (int i = 0; i < page.length; i++) {
            rows.add(new RowDataEntity(i, page[i]));
        }
        bindData(rows);
    }
}
