// Platform stand-in: methods invoked on the client's controls (cell locks and the like), field properties,
// and the state of grids on the client.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);

    /** Sets a property of a field's editor on the client. */
    void setFieldProperty(String key, String property, Object value);

    /** The state of the grid of an entry on the client: focused and selected rows, paging. */
    AbstractGrid.GridState getEntryState(String entryKey);
}
