// Platform stand-in: a button; a click tells its click listeners, then its item-click listeners (with its key).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, key, null));
        }
    }
}
