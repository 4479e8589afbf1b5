/*
 * Stand-in for the host platform: an open form. It creates the plug-ins its metadata names and fires their events in the platform's order, and keeps what a person would see (messages, confirmations, forms shown, returned data, visible and enabled states) for a driver to read and answer. A business exception thrown from an event is shown as an error message.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.", "kd.bos.form.field."};

    private final String pageId = "page" + PAGES.incrementAndGet();
    private final FormShowParameter showParameter;
    protected final MainEntityType meta;
    private final FormView parent;
    private final DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();

    private final List<String[]> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter showParameter, MainEntityType meta, List<String> pluginClasses, FormView parent) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new DataModel(meta, this);
        for (String pluginClass : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the plug-in " + pluginClass, e);
            }
        }
    }

    /** Creates the view a show parameter asks for and opens it. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            String formId = parameter.getFormId() != null && EntityMetadataCache.exists(parameter.getFormId())
                    ? parameter.getFormId() : listParameter.getBillFormId();
            MainEntityType listMeta = EntityMetadataCache.getDataEntityType(formId);
            String entityId = listParameter.getBillFormId() != null ? listParameter.getBillFormId() : listMeta.getListedEntity();
            view = new ListView(listParameter, listMeta, entityId, parent);
        } else {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
            view = new FormView(parameter, meta, meta.getPlugins(), parent);
        }
        view.open(parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null);
        return view;
    }

    protected void open(Object pk) {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (pk == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Runs an event on every plug-in; a business exception is shown to the person. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        fire(plugins, event);
    }

    private void fire(List<AbstractFormPlugin> targets, Consumer<AbstractFormPlugin> event) {
        try {
            for (AbstractFormPlugin plugin : new ArrayList<>(targets)) {
                event.accept(plugin);
            }
        } catch (KDException ex) {
            showErrorNotification(ex.getMessage());
        }
    }

    private List<AbstractFormPlugin> targets(Object plugin) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (plugin == null || p == plugin || p.getClass().getName().equals(plugin)) {
                targets.add(p);
            }
        }
        return targets.isEmpty() ? plugins : targets;
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- IFormView ----

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return meta.getName();
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = newControl(meta.getControls().get(k));
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    private static Control newControl(String simpleName) {
        if (simpleName != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ignored) {
                    // not in this package
                }
            }
        }
        return new Control();
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    public void showTipNotification(String message) {
        messages.add(new String[]{"tip", message});
    }

    public void showErrorNotification(String message) {
        messages.add(new String[]{"error", message});
    }

    public void showSuccessNotification(String message) {
        messages.add(new String[]{"success", message});
    }

    public void showMessage(String message) {
        messages.add(new String[]{"message", message});
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(new String[]{"confirm", message});
        pendingConfirm = listener;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(show(parameter, this));
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(parent.targets(callBack.getPlugin()), p -> p.closedCallBack(event));
        }
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void updateView() {
    }

    public void updateView(String key) {
    }

    public OperationResult invokeOperation(String operationKey) {
        AbstractOperate operate = new AbstractOperate(operationKey, getEntityId());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result;
        try {
            result = runOperation(operationKey);
        } catch (KDException ex) {
            result = OperationRunner.failed(ex);
            showErrorNotification(ex.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected OperationResult runOperation(String operationKey) {
        return OperationRunner.run(operationKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, null);
    }

    // ---- what a person does and sees ----

    /** A person clicks a control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** A person clicks a toolbar item: beforeItemClick and itemClick, then its operation if it has one. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        if (meta.getOperations().contains(itemKey)) {
            invokeOperation(itemKey);
        }
    }

    /** A person answers the open confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(targets(listener.getPlugin()), p -> p.confirmCallBack(event));
    }

    /** Each message shown, as {kind, text}; kind is tip, error, success, message or confirm. */
    public List<String[]> getMessages() {
        return messages;
    }

    /** The text of the last message shown, or null. */
    public String getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1)[1];
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }
}
