// Platform stand-in: listens to the rows of an entry grid being sent to the grid.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent event);
}
