// Platform stand-in: a list box: its items (kept by the view) and the listeners told when one is clicked.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> clickListeners = new ArrayList<>();

    public Listbox(String key) {
        super(key);
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        view.getClientProxy().invokeControlMethod(key, "addItems", new ArrayList<>(items));
    }

    /** The user clicks an item: the listeners are told its id. */
    public void itemClick(String itemId) {
        for (ListboxClickListener listener : new ArrayList<>(clickListeners)) {
            listener.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
