/*
 * Stand-in for the host platform: a control of a form, with its click listeners: a click fires beforeClick on each listener (any may cancel it), then click. Its lists of listeners can drop those the plug-ins registered, for the plug-ins to register them again at the next action (see FormView.act).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.FormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<List<?>> listenerLists = new ArrayList<>();
    private int[] kept = {};
    private final List<ClickListener> clickListeners = listenerList();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** A new list for a kind of listener of the control (see keepListeners and dropListeners). */
    protected final <T> List<T> listenerList() {
        List<T> list = new ArrayList<>();
        listenerLists.add(list);
        return list;
    }

    /** The listeners added so far (the host's, those of the plug-ins' initialize) stay when dropListeners runs. */
    public void keepListeners() {
        kept = new int[listenerLists.size()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = listenerLists.get(i).size();
        }
    }

    /** Drops the listeners added since keepListeners (all, when it never ran): the plug-ins register them again for each action. */
    public void dropListeners() {
        for (int i = 0; i < listenerLists.size(); i++) {
            List<?> list = listenerLists.get(i);
            list.subList(i < kept.length ? kept[i] : 0, list.size()).clear();
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Whether the control is hidden now. */
    public boolean isInvisible() {
        return view instanceof FormView && !((FormView) view).isVisible(key);
    }

    /** Runs what a person does on the control as its view runs it: a business exception is shown, client callbacks follow. */
    protected void perform(Runnable action) {
        if (view instanceof FormView) {
            ((FormView) view).act(action);
        } else {
            action.run();
        }
    }

    /** A person clicks the control: beforeClick on each listener, then, unless one cancelled, click. */
    public void click() {
        perform(this::fireClick);
    }

    private void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }
}
