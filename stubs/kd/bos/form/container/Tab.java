// Platform stand-in: a tab control: the current tab page and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows the tab page, as a plugin asks; when the page changes, the client reports the selection back. */
    public void activeTab(String tabKey) {
        boolean changed = !tabKey.equals(currentTab);
        currentTab = tabKey;
        view.getClientProxy().invokeControlMethod(key, "activeTab", tabKey);
        if (changed) {
            select(tabKey);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab page: its listeners are told. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
