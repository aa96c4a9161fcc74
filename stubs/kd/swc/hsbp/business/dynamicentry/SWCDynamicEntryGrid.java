// Outside module stand-in: the base of entry grids that load their rows page by page instead of holding them all.
package kd.swc.hsbp.business.dynamicentry;

import kd.bos.form.control.EntryGrid;

/**
 * The base of entry grids that load their rows page by page (from the database) instead of holding them all in the
 * model: subclasses fetch the rows of a page and count the rows; paging is the platform grid's.
 */
public class SWCDynamicEntryGrid extends EntryGrid {
}
