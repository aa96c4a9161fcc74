// Platform stand-in: the design metadata of an entry grid and its columns.
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

/** An entry grid; its items are the column controls. */
public class EntryAp extends ContainerAp<EntryGrid> {
    @Override
    protected String getType() {
        return "entrygrid";
    }

    @Override
    protected EntryGrid newControl() {
        return new EntryGrid();
    }
}
