// Stand-in for the host platform's FormView: creates the plugins the metadata registers, runs their lifecycle and plays user actions; screen changes go to the log.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    protected final Meta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<FormView> children = new ArrayList<>();
    protected final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    protected final List<String> log = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    protected Object returnData;
    protected boolean closed;

    public FormView(Meta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
    }

    /** The plugin classes this form runs: those its metadata registers, then those its show parameter adds. */
    protected List<String> pluginClasses() {
        List<String> classes = meta.getPlugins(false);
        classes.addAll(parameter.getCustPlugins());
        return classes;
    }

    /** Opens the form: creates its plugins and calls them in the host's order. */
    public void open() {
        for (String className : pluginClasses()) {
            addPlugin(className);
        }
        model = new FormDataModel(meta.getType());
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(meta.getType());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.getEntityType(typeArgs);
            if (typeArgs.getNewEntityType() != null) {
                model.setDataEntityType(typeArgs.getNewEntityType());
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.preOpenForm(preOpen);
        }
        for (AbstractFormPlugin p : plugins) {
            model.addDataModelChangeListener(p);
        }
        Object pk = pkToLoad();
        if (Store.isEmptyId(pk)) {
            model.createNewData();
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCreateNewData(new EventObject(model));
            }
        } else {
            model.load(pk);
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterLoadData(new EventObject(model));
            }
        }
        // Listeners go on after the runtime type and the data are there: the host registers them on every
        // request, and plugins read the header and the runtime fields' controls when they do.
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(new EventObject(this));
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(new EventObject(this));
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(new EventObject(this));
        }
        model.setFireEvents(true);
    }

    protected Object pkToLoad() {
        return null;
    }

    /** Creates one plugin by class name and adds it to this form. */
    public AbstractFormPlugin addPlugin(String className) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugins.add(plugin);
            if (model != null) {
                plugin.setView(this);
            }
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta getMeta() {
        return meta;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What the user leaves in a child form before closing it (the runner's "return"). */
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<String> getLog() {
        return log;
    }

    public void log(String line) {
        log.add(line);
        Session.current().log("[" + logName() + "] " + line);
    }

    protected String logName() {
        return getFormId();
    }

    public static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreErrorGetter,
                SerializerFeature.WriteDateUseDateFormat);
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getNumber();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        Control control = controlOfKind(meta.getControlKind(key));
        if (control == null) {
            MainEntityType type = model == null ? meta.getType() : model.getDataEntityType();
            IDataEntityProperty p = type.findProperty(key);
            if (p instanceof MulBasedataProp) {
                control = new MulBasedataEdit();
            } else if (p instanceof SubEntryProp) {
                control = new SubEntryGrid();
            } else if (p instanceof EntryProp) {
                control = new EntryGrid();
            } else if (p instanceof BasedataProp) {
                control = new BasedataEdit();
            } else if (p instanceof ComboProp) {
                control = new ComboEdit();
            } else if (p instanceof TextProp) {
                control = new TextEdit();
            } else if (p != null) {
                control = new FieldEdit();
            } else {
                control = new Control();
            }
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    private static Control controlOfKind(String kind) {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "toolbar":
                return new Toolbar();
            case "custom":
                return new CustomControl();
            case "label":
                return new Label();
            case "button":
                return new Button();
            case "container":
                return new Container();
            case "entrygrid":
                return new EntryGrid();
            default:
                try {
                    return (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("unknown control kind " + kind, e);
                }
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        for (FormView v : root().tree()) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    public FormView root() {
        return parent == null ? this : parent.root();
    }

    /** This view and every view opened from it, oldest first. */
    public List<FormView> tree() {
        List<FormView> all = new ArrayList<>();
        all.add(this);
        for (FormView c : children) {
            all.addAll(c.tree());
        }
        return all;
    }

    /**
     * Page cache values live in this view's own map for as long as the view does; the host keeps a
     * page's cache on the server across requests.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * Refreshing a control only writes a log line here; the host sends the field's current value
     * to the client page.
     */
    @Override
    public void updateView(String key) {
        log("updateView " + key);
    }

    /**
     * The change is logged but not applied; the host shows or hides these controls on the client
     * page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("setVisible " + visible + " " + Arrays.toString(keys));
    }

    /**
     * The change is logged but not applied; the host enables or disables these controls on the
     * client page.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("setEnable " + enable + " " + Arrays.toString(keys));
    }

    /**
     * Notifications only become log lines here; the host shows them on the client page.
     */
    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    /**
     * No dialog appears: the listener waits in confirms until userConfirm answers it by callback
     * id, whereas the host shows a message box and calls back when the user clicks a button.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        log("confirm " + listener.getCallBackId() + ": " + message);
    }

    /**
     * The host opens the new form on the client in a later request. Here the child view is built
     * and opened within this call, so its plugins have already run when showForm returns.
     */
    @Override
    public void showForm(FormShowParameter p) {
        log("showForm " + p.getFormId() + (p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId() : "")
                + " " + json(p.getCustomParams()) + listRows(p));
        if (p instanceof ListShowParameter && ((ListShowParameter) p).isLookUp()) {
            log("lookup " + ((ListShowParameter) p).getBillFormId() + " " + ((ListShowParameter) p).getListFilterParameter().all()
                    + " selected " + json(((ListShowParameter) p).getSelectedRows()));
            if (p.getCloseCallBack() != null && Meta.exists(((ListShowParameter) p).getBillFormId())) {
                openLookUp((ListShowParameter) p);
                return;
            }
        }
        FormView child = create(p, this);
        children.add(child);
        if (child.meta != null) {
            child.open();
        }
    }

    /** The view the host would open for a parameter: a list, a bill or a plain form. */
    public static FormView create(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                && Meta.exists(((ListShowParameter) p).getBillFormId()) && !((ListShowParameter) p).isLookUp()) {
            return new kd.bos.mvc.list.ListView(Meta.get(((ListShowParameter) p).getBillFormId()), (ListShowParameter) p, parent);
        }
        Meta meta = p.getFormId() != null && Meta.exists(p.getFormId()) ? Meta.get(p.getFormId()) : null;
        if (p instanceof kd.bos.bill.BillShowParameter || (meta != null && "bill".equals(meta.getKind()))) {
            return new kd.bos.mvc.bill.BillView(meta, p, parent);
        }
        return new FormView(meta, p, parent);
    }

    /**
     * The result is logged as text; the host shows it to the user in a dialog or message.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        log("operationResult: " + result);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("returnData " + json(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        closed = true;
        log("close");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(this, callBack, returnData);
        }
    }

    /** Tells the plugin named by the callback that a child form closed. */
    protected void closedCallBack(FormView child, CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(child, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p == callBack.getPlugin() || (callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName()))) {
                p.closedCallBack(event);
                return;
            }
        }
        log("closedCallBack " + callBack.getActionId() + ": no plugin " + callBack.getClassName() + " on this form");
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        String type = meta.getOperationType(key);
        OperationResult result = new OperationResult();
        if (type == null) {
            result.setSuccess(false);
            result.setMessage("no operation " + key);
            log("operate " + key + ": " + result);
            return result;
        }
        FormOperate operate = new FormOperate(this, key, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log("operate " + key + ": cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        try {
            kd.bos.host.Operations.run(this, operate, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        log("operate " + key + ": " + result);
        int errorsBefore = result.getAllErrorInfo().size();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if (result.getAllErrorInfo().size() > errorsBefore) {
            showOperationResult(result);
        }
        return result;
    }

    /**
     * Logged only; the host pushes the given view's queued client actions with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
        log("sendFormAction " + view.getFormId());
    }

    /**
     * Logged only; the host changes the control's properties on the client page.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("updateControlMetadata " + key + " " + json(metadata));
    }

    /**
     * Logged only; the host makes the client fetch the url.
     */
    @Override
    public void download(String url) {
        log("download " + url);
    }

    /**
     * Logged only; the host changes the page's title on the client.
     */
    @Override
    public void setFormTitle(LocaleString title) {
        log("setFormTitle " + title);
    }

    // ---- the user's actions ----

    /** The user types or picks a value (ids for lookups); the row chooses the entry row first. */
    public void userSetValue(String key, Object value, Integer row) {
        if (row != null) {
            String entry = model.entryHolding(key);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            model.setValue(key, value, row);
        } else {
            model.setValue(key, value);
        }
    }

    public void userClick(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
    }

    /** A toolbar item: its listeners, then the operation of the same key where the form has one. */
    public void userItemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        String op = meta.getOperationType(itemKey) == null ? "" : itemKey;
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (ItemClickListener l : new ArrayList<>(toolbar.getItemClickListeners())) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(toolbar.getItemClickListeners())) {
            l.itemClick(new ItemClickEvent(toolbar, itemKey));
        }
        if (!op.isEmpty()) {
            invokeOperation(op);
        }
    }

    public void userCustomEvent(String key, String eventName, String args) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, args);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    public void userRowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        grid.clickRow(row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    public void userUpload(String controlKey, String url) {
        Toolbar toolbar = getControl(controlKey);
        for (UploadListener l : new ArrayList<>(toolbar.getUploadListeners())) {
            l.upload(new UploadEvent(toolbar, new Object[]{url}));
        }
    }

    /** Answers a confirm this view showed. */
    public boolean userConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            return false;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, confirmValues.remove(callBackId));
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
        return true;
    }

    /** Opens a lookup on a field: its listeners narrow or cancel it; the log shows the filters and the ids that pass. */
    public BeforeF7SelectEvent userF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId();
        ListShowParameter show = CoreShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp);
        show.setLookUp(true);
        String entry = model.entryHolding(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, show);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            log("f7 " + key + ": cancelled");
            return e;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(show.getListFilterParameter().all());
        log("f7 " + key + ": " + entity + " " + passing(entity, filters));
        if (show.getCloseCallBack() != null) {
            openLookUp(show);
        }
        return e;
    }

    @Override
    public String toString() {
        return getFormId() + "(" + getPageId() + ")";
    }

    private final Map<String, String> confirmValues = new LinkedHashMap<>();

    /**
     * The detail and button names are dropped here, while the host shows them in the dialog. Only
     * the custom value is kept, and it is handed to the answer's MessageBoxClosedEvent.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames, String customValue) {
        confirmValues.put(listener.getCallBackId(), customValue);
        showConfirm(message, options, types, listener);
    }

    /** For a list of an entity: the filters it opens with and the ids that pass them. */
    private static String listRows(FormShowParameter p) {
        if (!(p instanceof ListShowParameter) || ((ListShowParameter) p).getBillFormId() == null || !Meta.exists(((ListShowParameter) p).getBillFormId())) {
            return "";
        }
        return " " + passing(((ListShowParameter) p).getBillFormId(), ((ListShowParameter) p).getListFilterParameter().all());
    }

    /** The filters and the ids of the entity's stored records that pass them, as a log line shows a list's rows. */
    protected static String passing(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.current().find(entity, filters.toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return filters + " -> " + ids;
    }

    /**
     * Logged with its detail on a new line; the host shows a message box instead.
     */
    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        log("message: " + message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    /** The client proxy records each queued client call as a log line. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, method, args) -> log("client " + key + "." + method + " " + json(args));
        }
        return null;
    }

    /** A lookup whose listener asked to hear it close opens as a child list; its selection comes back through the callback. */
    protected void openLookUp(ListShowParameter show) {
        FormView list = new kd.bos.mvc.list.ListView(Meta.get(show.getBillFormId()), show, this);
        children.add(list);
        list.open();
    }
}
