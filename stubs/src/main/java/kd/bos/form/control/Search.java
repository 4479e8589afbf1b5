/*
 * Stand-in for the host platform: a search box; text a person enters reaches its enter listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = listenerList();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A person enters text; each search field is a map whose fieldName is the list of field keys searched. */
    public void search(String text, List<Map<String, Object>> searchFields) {
        SearchEnterEvent event = new SearchEnterEvent(this, text, searchFields);
        perform(() -> {
            for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
                listener.search(event);
            }
        });
    }
}
