// Platform stand-in: the view of an open form: keeps the state plugins set, creates controls by key,
// dispatches events to the form's plugins and prints what the form shows.
package kd.bos.mvc.form;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> mustInput = new TreeSet<>();
    private final Set<String> lockedCells = new LinkedHashSet<>();
    private final Map<String, Object> clientState = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, JSONObject meta, FormView parent, MainEntityType type) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new AbstractFormDataModel(type, this::firePropertyChanged);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Creates the plugins named in the metadata, in order, and hands them this view. */
    public void createPlugins(List<String> classNames) {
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
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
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
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** A control of the kind the metadata names for the key, else of the field's or entry's kind. */
    protected Control createControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        IDataEntityProperty prop = model.getProperty(key);
        if (kind == null) {
            if (prop instanceof EntryProp) {
                kind = "entrygrid";
            } else if (prop instanceof BasedataProp) {
                kind = "basedata";
            } else if (prop instanceof DynamicProperty) {
                kind = "text".equals(((DynamicProperty) prop).getKind()) ? "textedit" : "field";
            } else if (key.endsWith("toolbarap") || key.startsWith("tbl") || key.startsWith("toolbar")) {
                kind = "toolbar";
            } else {
                kind = key;
            }
        }
        Control control;
        switch (kind) {
            case "label":
                return new Label(key);
            case "button":
                return new Button(key);
            case "toolbar":
                return new Toolbar(key);
            case "entrygrid":
                return new EntryGrid(key);
            case "treeview":
                return new TreeView(key);
            case "billlistap":
            case "billlist":
                return new BillList(key);
            case "basedata":
                control = new BasedataEdit(key);
                break;
            case "textedit":
                control = new TextEdit(key);
                break;
            case "field":
                control = new FieldEdit(key);
                break;
            default:
                if (kind.indexOf('.') < 0) {
                    return new Control(key);
                }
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
    public void showForm(FormShowParameter parameter) {
        FormHost.showForm(this, parameter);
    }

    @Override
    public void showMessage(String msg) {
        print("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        print("message: " + msg + (detail == null ? "" : " | " + detail));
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
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        print("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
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

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return FormHost.operate(this, operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            FormHost.closed(this, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void cacheParentView() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        print("download: " + url);
    }

    @Override
    public void openUrl(String url) {
        print("open url: " + url);
    }
}
