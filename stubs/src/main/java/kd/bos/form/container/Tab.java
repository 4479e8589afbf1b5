/*
 * Stand-in for the host platform: a tab control; its items are its pages. The first page is current until another is activated or selected.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = listenerList();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    /** Makes a page current, as the code asks. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** A person selects a page: it becomes current and the listeners hear it. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        perform(() -> {
            for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
                listener.tabSelected(event);
            }
        });
    }
}
