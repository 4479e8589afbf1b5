/*
 * Stand-in for the host platform: an open form. It creates the plug-ins its metadata names and fires their events in the platform's order, and keeps what a person would see (messages, confirmations, forms shown, returned data, visible and enabled states, downloads, the loading mask, the actions sent to the client) for a driver to read and answer. A business exception thrown from an event is shown as an error message and ends what the person did. Client callbacks a plug-in asks for are fired once what the person did is done.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final Map<String, FormView> OPEN_VIEWS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.form.chart."};
    private static final List<String> WRITING_OPERATIONS = java.util.Arrays.asList("save", "submit", "audit", "unaudit", "unsubmit");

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
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final List<Object> pendingCallBacks = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<FormOperate> operationsRun = new ArrayList<>();
    private final IClientViewProxy clientProxy = new ClientProxy();
    private ConfirmCallBackListener pendingConfirm;
    private boolean closeConfirm;
    private String loading;
    private Object returnData;
    private boolean closed;
    private String pickedField;
    private int pickedRow;
    private int depth;
    private boolean registered;

    protected FormView(FormShowParameter showParameter, MainEntityType meta, List<String> pluginClasses, FormView parent) {
        this(showParameter, meta, pluginClasses, parent, false);
    }

    private FormView(FormShowParameter showParameter, MainEntityType meta, List<String> pluginClasses, FormView parent, boolean fromImport) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.parent = parent;
        boolean bill = fromImport || showParameter instanceof BillShowParameter;
        for (String pluginClass : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
                bill |= plugin instanceof AbstractBillPlugIn;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the plug-in " + pluginClass, e);
            }
        }
        this.model = bill && !meta.isDynamicForm() ? new BillModel(meta, this, fromImport) : new DataModel(meta, this);
        OPEN_VIEWS.put(pageId, this);
    }

    /** Creates the view a show parameter asks for and opens it. A form without metadata (a platform form) opens empty. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        asClientSends(parameter);
        if (parent != null) {
            // the page reads its parameters back from their serialized form: a collection comes back as a JSON array
            parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection ? com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(v)) : v);
            // and a date as its "yyyy-MM-dd HH:mm:ss" text
            parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) : v);
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            String formId = parameter.getFormId() != null && EntityMetadataCache.exists(parameter.getFormId())
                    ? parameter.getFormId() : listParameter.getBillFormId();
            MainEntityType listMeta = EntityMetadataCache.getDataEntityType(formId);
            String entityId = listParameter.getBillFormId() != null ? listParameter.getBillFormId() : listMeta.getListedEntity();
            view = new ListView(listParameter, listMeta, entityId, parent);
        } else {
            MainEntityType meta;
            if (EntityMetadataCache.exists(parameter.getFormId())) {
                meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
            } else {
                meta = new MainEntityType(parameter.getFormId());
                meta.addProperty(new DynamicProperty("id", "long"));
            }
            view = new FormView(parameter, meta, meta.getPlugins(), parent);
        }
        return open(view, parameter);
    }

    /**
     * Custom parameters reach the form as the client gives them back: a record as a JSON object of its values (a basedata
     * value as its id), a set as a JSON array.
     */
    private static void asClientSends(FormShowParameter parameter) {
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            if (param.getValue() instanceof DynamicObject) {
                com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                DynamicObject record = (DynamicObject) param.getValue();
                for (DynamicProperty p : record.getDynamicObjectType().getProperties()) {
                    Object value = record.get(p.getName());
                    if (!(value instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                        json.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                }
                param.setValue(json);
            } else if (param.getValue() instanceof java.util.Set) {
                param.setValue(new com.alibaba.fastjson.JSONArray(new ArrayList<Object>((java.util.Set<?>) param.getValue())));
            }
        }
    }

    /** Opens a new bill that an import fills: its model knows it (isFromImport). */
    public static FormView showForImport(FormShowParameter parameter) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        return open(new FormView(parameter, meta, meta.getPlugins(), null, true), parameter);
    }

    /**
     * Opens a new bill a conversion built (not saved yet): initialize, registerListener, then the converted data is
     * bound as it is (no new-data or load event).
     */
    public static FormView showConverted(BillShowParameter parameter, DynamicObject converted) {
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormView view = new FormView(parameter, meta, meta.getPlugins(), null);
        parameter.setStatus(OperationStatus.ADDNEW);
        view.act(() -> {
            EventObject e = new EventObject(view);
            view.initialize(e);
            view.model.createFrom(converted);
            view.bindData(e);
            view.model.setDataChanged(false);
        });
        return view;
    }

    private static FormView open(FormView view, FormShowParameter parameter) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        view.act(() -> view.open(pk));
        return view;
    }

    /** Forgets every open view (a new start of the host). */
    public static void clearOpenViews() {
        OPEN_VIEWS.clear();
    }

    protected void open(Object pk) {
        open(pk, null);
    }

    /** initialize, registerListener, the new, loaded or copied data with its event, beforeBindData, the grids bind, afterBindData. */
    private void open(Object pk, DynamicObject copyOf) {
        EventObject e = new EventObject(this);
        initialize(e);
        if (copyOf != null) {
            model.createCopyOf(copyOf);
            fire(AbstractBillPlugIn.class, p -> p.afterCopyData(e));
        } else if (pk == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        }
        bindData(e);
        model.setDataChanged(false);
    }

    /** initialize, then registerListener; the listeners there before registerListener (the host's, initialize's) stay for good. */
    private void initialize(EventObject e) {
        fire(AbstractFormPlugin::initialize);
        for (Control control : new ArrayList<>(controls.values())) {
            control.keepListeners();
        }
        fire(p -> p.registerListener(e));
        registered = true;
    }

    /** As the platform sets a form's plug-ins up for each request: the listeners they registered are dropped and registered again. */
    private void registerListenersAgain() {
        for (Control control : new ArrayList<>(controls.values())) {
            control.dropListeners();
        }
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
    }

    /** beforeBindData, the entry grids bind their rows, afterBindData. */
    protected void bindData(EventObject e) {
        fire(p -> p.beforeBindData(e));
        bindGrids();
        fire(p -> p.afterBindData(e));
    }

    /**
     * Runs what a person does on this view: on an open form the plug-ins first register their listeners again, on the
     * data as it is now; a business exception ends it and is shown to the person; the client callbacks and signings
     * asked for meanwhile follow once it is done.
     */
    public void act(Runnable action) {
        depth++;
        try {
            if (depth == 1 && registered && !closed) {
                registerListenersAgain();
            }
            action.run();
        } catch (KDException ex) {
            if (depth > 1) {
                throw ex;
            }
            showErrorNotification(ex.getMessage());
        } finally {
            depth--;
        }
        while (depth == 0 && !pendingCallBacks.isEmpty()) {
            Object pending = pendingCallBacks.remove(0);
            if (pending instanceof Object[]) {
                SignCallbackEvent event = new SignCallbackEvent(this, (String) ((Object[]) pending)[1]);
                act(() -> ((SignCallbackLisenter) ((Object[]) pending)[0]).signCallback(event));
            } else {
                ClientCallBackEvent event = new ClientCallBackEvent(this, (String) pending);
                fire(p -> p.clientCallBack(event));
            }
        }
    }

    /** Runs an event on every plug-in; false when a business exception stopped it (it is shown to the person). */
    protected boolean fire(Consumer<AbstractFormPlugin> event) {
        return fire(plugins, event);
    }

    /** Runs an event on the plug-ins of one kind (list, bill, report plug-ins...), as fire does. */
    protected <T> boolean fire(Class<T> kind, Consumer<T> event) {
        return fire(p -> {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        });
    }

    private boolean fire(List<AbstractFormPlugin> targets, Consumer<AbstractFormPlugin> event) {
        boolean[] done = {false};
        act(() -> {
            for (AbstractFormPlugin plugin : new ArrayList<>(targets)) {
                event.accept(plugin);
            }
            done[0] = true;
        });
        return done[0];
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

    void fireAfterAddRow(AfterAddRowEventArgs args) {
        fire(p -> p.afterAddRow(args));
    }

    void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(p -> p.afterDeleteRow(args));
    }

    private void bindGrids() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).bindData();
            }
        }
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

    /**
     * The control of a key; a form that is no list has no list control "billlistap" unless its metadata declares one,
     * and a form whose metadata declares its controls only has no other control than those and its fields' edits.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        boolean undeclared = !controls.containsKey(key) && !meta.getControls().containsKey(key);
        if (undeclared && ("billlistap".equals(key) || meta.isDeclaredControlsOnly() && model.findProperty(key) == null)) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    /**
     * The control of a key: of the class the metadata names ("Class" or "Class(item1,item2)" for a container and its items),
     * else by what the key is: an entry's grid, a basedata, text or other field's edit, or a plain control.
     */
    private Control newControl(String key) {
        String spec = meta.getControls().get(key);
        String[] items = new String[0];
        if (spec != null && spec.indexOf('(') > 0) {
            String inner = spec.substring(spec.indexOf('(') + 1, spec.lastIndexOf(')')).trim();
            items = inner.isEmpty() ? items : inner.split("\\s*,\\s*");
            spec = spec.substring(0, spec.indexOf('(')).trim();
        }
        if (spec == null) {
            DynamicProperty p = model.findProperty(key);
            spec = p instanceof BasedataProp || p instanceof MulBasedataProp ? "BasedataEdit" : p instanceof EntryProp ? "EntryGrid"
                    : p == null ? null : p.getType().endsWith("text") ? "TextEdit" : "combo".equals(p.getType()) ? "ComboEdit" : "FieldEdit";
        }
        Control control = instantiate(spec);
        control.setKey(key);
        control.setView(this);
        if (control instanceof Container) {
            ((Container) control).setItemKeys(items);
        }
        return control;
    }

    private static Control instantiate(String simpleName) {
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

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : OPEN_VIEWS.get(pageId);
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String getPageId() {
                return pageId;
            }

            public String get(String key) {
                return pageCache.get(key);
            }

            public Map<String, String> getAll() {
                return new HashMap<>(pageCache);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    public <T> T getService(Class<T> type) {
        return type.isInstance(clientProxy) ? type.cast(clientProxy) : null;
    }

    public void showTipNotification(String message) {
        messages.add(new String[]{"tip", message});
    }

    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        messages.add(new String[]{"error", message});
    }

    public void showSuccessNotification(String message) {
        messages.add(new String[]{"success", message});
    }

    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    public void showMessage(String message) {
        messages.add(new String[]{"message", message});
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new String[]{"message", message, detail});
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, (String) null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, (String) null, options, type, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        messages.add(detail == null ? new String[]{"confirm", message} : new String[]{"confirm", message, detail});
        pendingConfirm = listener;
    }

    /** A confirmation with its details and own button captions (the buttons still answer Yes, No or Cancel). */
    public void showConfirm(String message, List<String> details, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, details.isEmpty() ? null : String.join("\n", details), options, type, listener);
    }

    public void showLoading(LocaleString text) {
        loading = String.valueOf(text);
    }

    public void hideLoading() {
        loading = null;
    }

    public void download(String url) {
        downloads.add(url);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(show(parameter, this));
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** beforeClosed; a bill whose data changed asks first whether to close without saving (answered by answerConfirm). */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (model instanceof IBillModel && model.getDataChanged() && showParameter.getStatus() != OperationStatus.VIEW) {
            messages.add(new String[]{"confirm", "The data has changed. Close without saving?"});
            closeConfirm = true;
            return;
        }
        closed = true;
        OPEN_VIEWS.remove(pageId);
        if (pickedField != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            Object value = parent.model.findProperty(pickedField) instanceof MulBasedataProp ? pks : pks[0];
            parent.act(() -> parent.model.setValue(pickedField, value, pickedRow));
        }
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(parent.targets(callBack.getPlugin()), p -> p.closedCallBack(closedEvent));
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

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** The form binds again: every entry grid binds its rows. */
    public void updateView() {
        bindGrids();
    }

    /** A control shows its value again; an entry grid binds its rows. */
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    public void updateView(String key, int row) {
    }

    /** Keeps the control's new metadata; "vi" is its visibility. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
        if (metadata.get("vi") instanceof Boolean) {
            visible.put(key, (Boolean) metadata.get("vi"));
        }
    }

    /** This machine has no signing device: the data is signed plainly, and the listener hears it once what the person did is done. */
    public void startSign(String signData, SignCallbackLisenter listener) {
        pendingCallBacks.add(new Object[]{listener, signData});
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, null);
    }

    /**
     * beforeDoOperation (a cancel, or a business exception, stops it), the operation, afterDoOperation with its result;
     * then a failed result is shown unless a plug-in turned its message off. Copy opens a copy of the bill.
     */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperate operate = new FormOperate(operationKey, getEntityId(), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getListSelectedData());
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setShowMessage(false);
            return cancelled;
        }
        operationsRun.add(operate);
        OperationResult result;
        try {
            result = "copy".equals(operationKey) && !(this instanceof IListView) ? copyBill() : runOperation(operationKey);
        } catch (KDException ex) {
            result = OperationRunner.failed(ex);
        }
        if (result.isSuccess() && WRITING_OPERATIONS.contains(operationKey) && !(this instanceof IListView)) {
            model.setDataChanged(false);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(p -> p.afterDoOperation(after));
        if (!result.isSuccess() && result.isShowMessage()) {
            StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getMessage() != null && text.indexOf(info.getMessage()) < 0) {
                    text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
                }
            }
            if (text.length() > 0) {
                showErrorNotification(text.toString());
            }
        }
        return result;
    }

    /** The rows an operation works on in a list; a form has none. */
    protected ListSelectedRowCollection getListSelectedData() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult runOperation(String operationKey) {
        return OperationRunner.run(operationKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, null);
    }

    /** Opens a new bill with the data of this one (no id, number or status), firing afterCopyData. */
    private OperationResult copyBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(showParameter.getFormId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setParentPageId(pageId);
        FormView copy = new FormView(parameter, meta, meta.getPlugins(), this);
        DynamicObject source = model.getDataEntity();
        copy.act(() -> copy.open(null, source));
        shownForms.add(copy);
        return new OperationResult();
    }

    // ---- what a person does ----

    /** A person clicks a control. */
    public void click(String key) {
        getControl(key).click();
    }

    /**
     * A person clicks a toolbar item: beforeItemClick and itemClick on the plug-ins and on the listeners of the toolbars,
     * then the item's operation when the form has an operation of that key.
     */
    public void itemClick(String itemKey) {
        act(() -> {
            String operationKey = meta.getOperations().contains(itemKey) ? itemKey : "";
            Map<ItemClickListener, Boolean> listeners = new IdentityHashMap<>();
            List<ItemClickListener> ordered = new ArrayList<>();
            List<ItemClickListener> all = new ArrayList<ItemClickListener>(plugins);
            for (Control control : new ArrayList<>(controls.values())) {
                if (control instanceof Toolbar) {
                    all.addAll(((Toolbar) control).getItemClickListeners());
                }
            }
            for (ItemClickListener listener : all) {
                if (listeners.put(listener, Boolean.TRUE) == null) {
                    ordered.add(listener);
                }
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
            for (ItemClickListener listener : ordered) {
                listener.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
            for (ItemClickListener listener : ordered) {
                listener.itemClick(event);
            }
            if (!operationKey.isEmpty()) {
                invokeOperation(operationKey);
            }
        });
    }

    /**
     * A person opens the picker of a basedata field (on a row of its entry, or -1): the picker lists the records of the
     * referenced entity through the field's own filter and what the beforeF7Select listeners set. Returns the picker,
     * or null when a listener cancelled it; the record picked there (returned on close) becomes the field's value.
     */
    public FormView openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        DynamicProperty property = model.findProperty(key);
        boolean multiple = property instanceof MulBasedataProp;
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(multiple ? ((MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiple);
        if (edit.getQFilter() != null) {
            parameter.getListFilterParameter().setFilter(edit.getQFilter());
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, parameter);
        boolean[] shown = {false};
        act(() -> {
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
            if (!event.isCancel()) {
                showForm(parameter);
                shown[0] = true;
            }
        });
        if (!shown[0]) {
            return null;
        }
        FormView picker = shownForms.get(shownForms.size() - 1);
        picker.pickedField = key;
        picker.pickedRow = row;
        return picker;
    }

    /** A person answers the open confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        if (closeConfirm) {
            closeConfirm = false;
            if (result == MessageBoxResult.Yes) {
                model.setDataChanged(false);
                close();
            }
            return;
        }
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirmation is open");
        }
        pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(targets(listener.getPlugin()), p -> p.confirmCallBack(event));
    }

    // ---- what a person sees ----

    /** Each message shown, as {kind, text} or {kind, text, detail}; kind is tip, error, success, message or confirm. */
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

    /** Whether a field is enabled on a row of its entry. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    /** The metadata the code sent for a control (empty when none). */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<String, Object>());
    }

    /** The actions sent to the client, in order: {action name, parameter} or {invokeControlMethod, key, method, arguments}. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    /** The operations that ran (past beforeDoOperation), in order, each with the options it carried to the server. */
    public List<FormOperate> getOperationsRun() {
        return operationsRun;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** The text of the loading mask shown now, or null. */
    public String getLoading() {
        return loading;
    }

    /** The client side of the view: it keeps the actions; a client callback asked for fires clientCallBack later. */
    private class ClientProxy implements IClientViewProxy {
        public void addAction(String actionName, Object param) {
            clientActions.add(new Object[]{actionName, param});
            if ("addClientCallBack".equals(actionName) && param instanceof Map) {
                pendingCallBacks.add(String.valueOf(((Map<?, ?>) param).get("name")));
            }
        }

        public void invokeControlMethod(String key, String methodName, Object... args) {
            clientActions.add(new Object[]{"invokeControlMethod", key, methodName, args});
        }
    }
}
