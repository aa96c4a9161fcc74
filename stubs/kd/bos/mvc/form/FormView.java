// Platform stand-in: the view of an open form: keeps the state plugins set, creates controls by key,
// dispatches events to the form's plugins and prints what the form shows.
package kd.bos.mvc.form;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;

/**
 * Runs an open form's plugins without a client: it keeps what plugins set (visibility, enablement,
 * required fields, locked cells and client calls) in sets and maps, makes controls from the
 * metadata kind or the field type, recreates the plugins once for each host request, and prints
 * messages and downloads instead of showing them.
 */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private String lastDownload;
    private final PageCache pageCache = new PageCache();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> mustInput = new TreeSet<>();
    private final Set<String> lockedCells = new LinkedHashSet<>();
    private final Map<String, Object> clientState = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final Set<String> gettingControls = new TreeSet<>();
    /** The controls plugins supplied in onGetControl, by key: asked for again in the next request. */
    private final Map<String, Control> supplied = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;
    private boolean closed;
    private boolean closing;
    private final List<String> pluginClasses = new ArrayList<>();
    private int request = FormHost.request();
    private int firing;

    public FormView(FormShowParameter parameter, JSONObject meta, FormView parent, MainEntityType type) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new AbstractFormDataModel(type, this::firePropertyChanged);
        this.model.setBeforeChangeListener(args -> fire(p -> p.beforePropertyChanged(args)));
        // What a plugin put in this page's cache before the page opened.
        this.pageCache.put(kd.bos.mvc.cache.PageCache.takeBeforeOpen(parameter.getPageId()));
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        renewPlugins();
        return plugins;
    }

    /** Creates the plugins named in the metadata, in order, and hands them this view. */
    public void createPlugins(List<String> classNames) {
        pluginClasses.addAll(classNames);
        newPlugins(classNames);
    }

    private void newPlugins(List<String> classNames) {
        for (String className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
    }

    /** Runs an event on every plugin of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        renewPlugins();
        firing++;
        try {
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                event.accept(plugin);
            }
        } finally {
            firing--;
        }
    }

    /**
     * A new request reaches the form: as on the platform, its plugins are created afresh (their fields start anew)
     * and hear initialize and registerListener; the controls keep their state but lose the old plugins' listeners,
     * and those a plugin supplied in onGetControl are asked for again.
     */
    public void renewPlugins() {
        if (request == FormHost.request() || firing > 0 || closed) {
            return;
        }
        request = FormHost.request();
        for (Control control : controls.values()) {
            clearListeners(control);
        }
        controls.keySet().removeAll(supplied.keySet());
        plugins.clear();
        newPlugins(pluginClasses);
        java.util.EventObject event = new java.util.EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(event));
    }

    private static void clearListeners(Control control) {
        for (Class<?> c = control.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (field.getName().endsWith("Listeners") && List.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        ((List<?>) field.get(control)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public void print(String text) {
        FormHost.print(getFormId(), text);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The form's entity type, as a plugin handed it in getEntityType: the data model is made anew on it. */
    public void setEntityType(MainEntityType type) {
        this.model = new AbstractFormDataModel(type, this::firePropertyChanged);
        this.model.setBeforeChangeListener(args -> fire(p -> p.beforePropertyChanged(args)));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            if (gettingControls.add(key)) {
                try {
                    fire(p -> p.onGetControl(args));
                } finally {
                    gettingControls.remove(key);
                }
            }
            control = args.getControl() != null ? args.getControl() : createControl(key);
            control.setKey(key);
            control.setView(this);
            Control old = args.getControl() != null ? supplied.put(key, control) : supplied.remove(key);
            keepClientState(old, control);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** A root control holding the controls the metadata declares and those created so far. */
    @Override
    public Control getRootControl() {
        JSONObject declared = meta.getJSONObject("controls");
        if (declared != null) {
            declared.keySet().forEach(this::getControl);
        }
        FormRoot root = new FormRoot(getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            getControl(key);
        }
    }

    @Override
    public void createControlIndex(List<? extends Control> list) {
        for (Control control : list) {
            if (control != null && control.getKey() != null) {
                Control own = control;
                String key = control.getKey();
                if (control.getClass() == kd.bos.form.field.FieldEdit.class && gettingControls.add(key)) {
                    // a plain field editor from design metadata: as when the platform gets it, a plugin may hand back its own
                    OnGetControlArgs args = new OnGetControlArgs(this, key);
                    try {
                        fire(p -> p.onGetControl(args));
                    } finally {
                        gettingControls.remove(key);
                    }
                    own = args.getControl() != null ? args.getControl() : control;
                }
                own.setView(this);
                keepClientState(controls.get(key), own);
                controls.put(key, own);
            }
        }
    }

    /** A grid that replaces another under the same key keeps what the client holds of it: selected rows, page index. */
    private static void keepClientState(Control old, Control control) {
        if (old instanceof EntryGrid && control instanceof EntryGrid && old != control) {
            ((EntryGrid) control).takeClientState((EntryGrid) old);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // the controls the key held before are replaced, and so are the pages shown inside them
        Set<String> replaced = new HashSet<>();
        controlKeys(clientState.get(key + ".metadata"), replaced);
        host.FormHost.removeShownIn(this, replaced);
        clientState.put(key + ".metadata", metadata);
    }

    private static void controlKeys(Object metadata, Set<String> keys) {
        if (metadata instanceof Map) {
            keys.add(String.valueOf(((Map<?, ?>) metadata).get("key")));
            controlKeys(((Map<?, ?>) metadata).get("items"), keys);
        } else if (metadata instanceof List) {
            ((List<?>) metadata).forEach(item -> controlKeys(item, keys));
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** Controls by kind, as the metadata ("controls") names them; a key that is itself a kind gets that kind. */
    private static final Map<String, Function<String, Control>> KINDS = new HashMap<>();

    static {
        KINDS.put("label", Label::new);
        KINDS.put("button", Button::new);
        KINDS.put("toolbar", Toolbar::new);
        KINDS.put("entrygrid", EntryGrid::new);
        KINDS.put("cardentry", CardEntry::new);
        KINDS.put("treeview", TreeView::new);
        KINDS.put("billlistap", BillList::new);
        KINDS.put("billlist", BillList::new);
        KINDS.put("container", Container::new);
        KINDS.put("tab", Tab::new);
        KINDS.put("splitcontainer", SplitContainer::new);
        KINDS.put("image", Image::new);
        KINDS.put("vector", Vector::new);
        KINDS.put("html", Html::new);
        KINDS.put("richtexteditor", RichTextEditor::new);
        KINDS.put("codeedit", CodeEdit::new);
        KINDS.put("qrcode", QRCode::new);
        KINDS.put("search", Search::new);
        KINDS.put("progressbar", ProgressBar::new);
        KINDS.put("attachmentpanel", AttachmentPanel::new);
        KINDS.put("filtergrid", FilterGrid::new);
        KINDS.put("operationcolumn", OperationColumn::new);
        KINDS.put("chart", Chart::new);
        KINDS.put("countdown", CountDown::new);
        KINDS.put("listbox", Listbox::new);
        KINDS.put("hint", Hint::new);
        KINDS.put("basedata", BasedataEdit::new);
        KINDS.put("mulbasedata", MulBasedataEdit::new);
        KINDS.put("textedit", TextEdit::new);
        KINDS.put("combo", ComboEdit::new);
        KINDS.put("mulcombo", MulComboEdit::new);
        KINDS.put("date", DateEdit::new);
        KINDS.put("decimal", DecimalEdit::new);
        KINDS.put("field", FieldEdit::new);
    }

    /** A control of the kind the metadata names for the key, else of the field's or entry's kind. */
    protected Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        IDataEntityProperty prop = model.getProperty(key);
        if (kind == null) {
            if (prop instanceof EntryProp) {
                kind = "entrygrid";
            } else if (prop instanceof MulBasedataProp) {
                kind = "mulbasedata";
            } else if (prop instanceof BasedataProp) {
                kind = "basedata";
            } else if (prop instanceof DynamicProperty) {
                String fieldKind = ((DynamicProperty) prop).getKind();
                kind = "text".equals(fieldKind) ? "textedit" : KINDS.containsKey(fieldKind) ? fieldKind : "field";
            } else if (key.endsWith("toolbarap") || key.startsWith("tbl") || key.startsWith("toolbar")) {
                kind = "toolbar";
            } else {
                kind = key;
            }
        }
        Control control;
        if (kind.startsWith("container(") && kind.endsWith(")")) {
            // A panel the form designs with controls inside: "container(child1,child2)".
            Container container = new Container(key);
            for (String child : kind.substring("container(".length(), kind.length() - 1).split(",")) {
                container.getItems().add(getControl(child.trim()));
            }
            return container;
        }
        if (KINDS.containsKey(kind)) {
            control = KINDS.get(kind).apply(key);
        } else if (kind.indexOf('.') < 0) {
            return new Control(key);
        } else {
            try {
                control = (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + kind, e);
            }
        }
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setProperty(prop);
        }
        return control;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) getClientProxy();
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy((List<IFormPlugin>) (List<?>) plugins);
        }
        return model.getService(serviceClass);
    }

    @Override
    public IClientViewProxy getClientProxy() {
        return new IClientViewProxy() {
            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                if ("setCellLock".equals(methodName)) {
                    int[] rows = (int[]) args[0];
                    boolean lock = (Boolean) args[2];
                    if (lock) {
                        // the grid's locks of these columns are replaced: the rows named now are the locked ones
                        for (String field : (String[]) args[1]) {
                            lockedCells.removeIf(cell -> cell.startsWith(key + "[") && cell.endsWith("]." + field));
                        }
                    }
                    for (int row : rows) {
                        for (String field : (String[]) args[1]) {
                            String cell = key + "[" + row + "]." + field;
                            if (lock) {
                                lockedCells.add(cell);
                            } else {
                                lockedCells.remove(cell);
                            }
                        }
                    }
                } else {
                    clientState.put(key + "." + methodName, args.length == 1 ? args[0] : Arrays.deepToString(args));
                }
            }

            @Override
            public void addAction(String actionName, Object param) {
                clientState.put(actionName, param);
                if ("download".equals(actionName)) {
                    print("download: " + param);
                }
            }

            @Override
            public void setFieldProperty(String key, String property, Object value) {
                clientState.put(key + "." + property, value);
            }

            @Override
            public AbstractGrid.GridState getEntryState(String entryKey) {
                return ((EntryGrid) getControl(entryKey)).getEntryState();
            }
        };
    }

    public Map<String, Object> getClientState() {
        return clientState;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.findView(pageId);
    }

    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormHost.showForm(this, parameter);
    }

    @Override
    public void showMessage(String msg) {
        // The text is printed through the host; no message box is shown on a client, as the
        // platform would show one.
        print("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is dropped here, and only the text and detail are printed, while the
        // platform uses the type for how the message looks.
        print("message: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingCustomValue = null;
        print("message: " + msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        print("operation result: " + (result.isSuccess() ? "success" : "failed")
            + (result.getMessage() == null ? "" : " | " + result.getMessage()));
    }

    @Override
    public void showFieldTips(List<FieldTip> fieldTips) {
        print("field tips: " + fieldTips);
    }

    @Override
    public void showLoading(LocaleString text) {
        clientState.put("loading", text == null ? "" : text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        clientState.remove("loading");
    }

    @Override
    public void setFormTitle(LocaleString title) {
        clientState.put("formTitle", title == null ? null : title.getLocaleValue());
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        print("error message: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String msg) {
        print("error: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        print("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int delay) {
        // The delay is ignored in this stub, while on the platform it sets how long the tip stays
        // up.
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        print("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int delay) {
        // The delay is ignored here, as for tips.
        showSuccessNotification(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps, String customVaule) {
        pendingConfirm = listener;
        pendingCustomValue = customVaule;
        print("confirm (" + options + "): " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail.trim().replace("\r\n", "; ")));
    }

    public ConfirmCallBackListener takePendingConfirm() {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        return listener;
    }

    public String getPendingCustomValue() {
        return pendingCustomValue;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        String entry = keys.length == 0 ? null : model.entryOf(keys[0]);
        for (String key : keys) {
            String cell = entry + "[" + row + "]." + key;
            if (Boolean.TRUE.equals(enable)) {
                lockedCells.remove(cell);
            } else {
                lockedCells.add(cell);
            }
        }
    }

    @Override
    public void setMustInput(boolean must, String key) {
        if (must) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Set<String> getDisabled() {
        return disabled;
    }

    public Set<String> getMustInput() {
        return mustInput;
    }

    public Set<String> getLockedCells() {
        return lockedCells;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The whole view is shown again: its entry grids bind their rows again. */
    @Override
    public void updateView() {
        // Only the entry grids rebind their rows; no form state goes to a client as it would on
        // the platform.
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).updateRows());
    }

    /** A control is shown again: an entry grid binds its rows again. */
    @Override
    public void updateView(String key) {
        Control control = key == null ? null : controls.get(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).updateRows();
        } else if (control instanceof Chart) {
            // a chart is drawn again from its data
            ((Chart) control).refresh();
        }
    }

    /**
     * This body is empty in the stub: no row is refreshed, unlike on the platform, which redraws
     * that entry row; updateView(key) rebinds the whole grid.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return FormHost.operate(this, operateKey);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return FormHost.operate(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        // A close asked for while the plugins hear beforeClosed is that same close.
        if (!closed && !closing) {
            closing = true;
            boolean allowed;
            try {
                allowed = FormHost.beforeClosed(this);
            } finally {
                closing = false;
            }
            if (allowed) {
                closed = true;
                FormHost.closed(this, returnData);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void cacheParentView() {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client callbacks asked for and not yet answered; the runner answers them with clientCallBack. */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientState.put("command." + command, Arrays.deepToString(args));
    }

    /**
     * This body is empty in the stub, so the other view's pending client actions are not sent with
     * this response as they would be on the platform.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        // The url is only recorded and printed; no file goes to a browser.
        lastDownload = url;
        print("download: " + url);
    }

    /** The file last offered for download, which the user may fill and upload again. */
    public String getLastDownload() {
        return lastDownload;
    }

    @Override
    public void openUrl(String url) {
        // The url is only printed; no browser window opens as it would on the platform.
        print("open url: " + url);
    }
}
