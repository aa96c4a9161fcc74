// Runner: plays the host platform. It reads a script (see README) and opens forms, lists and bills as the
// platform does: their plugins from the metadata, the events in the platform's order, the user's input, and
// prints what the forms show.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    private static final List<String> OUTPUT = new ArrayList<>();
    private static int pages = 0;
    private static boolean echo = false;

    private FormHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: FormHost <script>");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        echo = true;
        try {
            run(lines);
        } catch (RuntimeException e) {
            System.out.println("exception: " + e);
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /** Runs script lines from a fresh start; returns what was printed. */
    public static List<String> run(List<String> lines) {
        OPEN.clear();
        OUTPUT.clear();
        pages = 0;
        Store.clear();
        kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().clear();
        RequestContext context = RequestContext.get();
        print("host", "context: user " + context.getCurrUserId() + " (" + context.getUserName() + "), org " + context.getOrgId()
            + ", currency " + context.getCurrencyId());
        for (String line : lines) {
            String text = line.trim();
            if (!text.isEmpty() && !text.startsWith("#")) {
                if (echo) {
                    System.out.println("> " + text);
                }
                execute(text);
            }
        }
        return new ArrayList<>(OUTPUT);
    }

    public static void print(String formId, String text) {
        String line = "[" + formId + "] " + text;
        OUTPUT.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static FormView active() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.peek();
    }

    public static FormView findView(String pageId) {
        return OPEN.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** Runs a script line on the newest open page of a form (such as one shown in a container), as the active form. */
    public static void runOn(String formId, String line) {
        // "form#n": the n-th open page of the form, counted from the oldest; else the newest
        String form = formId.split("#")[0];
        List<FormView> pages = OPEN.stream().filter(v -> form.equals(v.getFormId()))
            .sorted(java.util.Comparator.comparingInt(v -> Integer.parseInt(v.getPageId().substring(4)))).collect(Collectors.toList());
        if (pages.isEmpty()) {
            throw new IllegalStateException("no open page of " + form);
        }
        FormView view = formId.contains("#") ? pages.get(Integer.parseInt(formId.split("#")[1]) - 1) : pages.get(pages.size() - 1);
        OPEN.remove(view);
        OPEN.push(view);
        try {
            execute(line);
        } finally {
            if (OPEN.remove(view)) {
                OPEN.addLast(view);
            }
        }
    }

    /** A new page id; a show parameter gets one when it is asked for its page id before it has one. */
    public static String nextPageId() {
        return "page" + (++pages);
    }

    private static void execute(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] parts = rest.split("\\s+");
        switch (words[0]) {
            case "data":
                data(parts[0], rest.substring(parts[0].length()).trim());
                break;
            case "open":
                open(parts[0], rest.substring(parts[0].length()).trim());
                break;
            case "set":
                set(rest);
                break;
            case "add":
                addRows(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
                break;
            case "delete":
                deleteRows(parts[0], indexes(parts[1]));
                break;
            case "select":
                select(parts[0], indexes(parts[1]));
                break;
            case "click":
                click(parts[0], parts.length > 1 ? parts[1] : null);
                break;
            case "search":
                search(rest);
                break;
            case "op":
                operate(active(), parts[0]);
                break;
            case "f7":
                f7(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : -1);
                break;
            case "answer":
                answer(parts[0]);
                break;
            case "close":
                close(rest);
                break;
            case "show":
                show(rest.isEmpty() ? null : rest);
                break;
            default:
                scriptLine(words[0], line).run(rest);
        }
    }

    /** A line that an area adds: the class host.lines.<Word>Line. */
    private static host.lines.ScriptLine scriptLine(String word, String line) {
        try {
            String name = "host.lines." + Character.toUpperCase(word.charAt(0)) + word.substring(1) + "Line";
            return (host.lines.ScriptLine) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    private static int[] indexes(String text) {
        return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    // ---- data

    private static void data(String entity, String json) {
        MainEntityType type = Metadata.type(entity);
        JSONObject values = JSON.parseObject(json, Feature.OrderedField);
        DynamicObject obj = new DynamicObject(type);
        fillData(obj, values);
        long id = Store.save(obj);
        print("host", "stored " + entity + " id=" + id);
    }

    private static void fillData(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = obj.getDataEntityType().getProperty(e.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), obj);
                for (Object row : (JSONArray) e.getValue()) {
                    fillData(rows.addNew(), (JSONObject) row);
                }
                obj.set(e.getKey(), rows);
            } else if (prop instanceof BasedataProp) {
                Object value = e.getValue();
                obj.set(e.getKey(), value instanceof JSONArray ? Store.reference((BasedataProp) prop, value, 0, obj) : value);
            } else {
                obj.set(e.getKey(), AbstractFormDataModel.convert(prop, e.getValue(), obj));
            }
        }
    }

    // ---- forms

    private static void open(String formId, String json) {
        JSONObject values = json.isEmpty() ? new JSONObject() : JSON.parseObject(json, Feature.OrderedField);
        FormShowParameter parameter;
        if ("bos_list".equals(formId)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(values.getString("billFormId"));
            list.setLookUp(Boolean.TRUE.equals(values.getBoolean("lookUp")));
            parameter = list;
        } else {
            String kind = Metadata.form(formId).getString("kind");
            parameter = "bill".equals(kind) ? new BillShowParameter() : "base".equals(kind) ? new BaseShowParameter() : new FormShowParameter();
            parameter.setFormId(formId);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            switch (e.getKey()) {
                case "billFormId":
                case "lookUp":
                    break;
                case "pkId":
                    if (parameter instanceof BillShowParameter) {
                        ((BillShowParameter) parameter).setPkId(e.getValue());
                    } else {
                        // a plain form gets the key as a custom parameter (as a link to it carries it)
                        parameter.setCustomParam(e.getKey(), e.getValue());
                    }
                    break;
                case "status":
                    parameter.setStatus(OperationStatus.valueOf(String.valueOf(e.getValue())));
                    break;
                default:
                    parameter.setCustomParam(e.getKey(), e.getValue() instanceof JSONObject ? new java.util.LinkedHashMap<>((JSONObject) e.getValue())
                        : e.getValue());
            }
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null && !values.containsKey("status")) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        showForm(null, parameter);
    }

    /** Opens a form as the platform does: plugins from its metadata, then its events in order. */
    public static void showForm(FormView parent, FormShowParameter parameter) {
        parameter.getPageId();
        if (parent != null) {
            // A parent page that the code names (the main page of an embedded grid) is the page's parent, as on the platform.
            FormView named = parameter.getParentPageId() == null ? null : findView(parameter.getParentPageId());
            parent = named != null ? named : parent;
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            JSONObject billMeta = Metadata.form(list.getBillFormId());
            MainEntityType type = Metadata.type(billMeta.getString("entity") == null ? list.getBillFormId() : billMeta.getString("entity"));
            JSONObject listMeta = billMeta.getJSONObject("list") == null ? new JSONObject() : billMeta.getJSONObject("list");
            view = "treelist".equals(listMeta.getString("kind")) ? new TreeListView(list, billMeta, parent, type)
                : new ListView(list, billMeta, parent, type);
            view.createPlugins(Metadata.plugins(listMeta));
        } else {
            JSONObject meta = Metadata.form(parameter.getFormId());
            String entity = meta.getString("entity");
            MainEntityType type = entity == null ? new MainEntityType(parameter.getFormId()) : Metadata.type(entity);
            String kind = meta.getString("kind");
            view = "base".equals(kind) || "bill".equals(kind) ? new kd.bos.mvc.base.BaseView(parameter, meta, parent, type)
                : "report".equals(kind) ? new kd.bos.mvc.report.ReportView(parameter, meta, parent, type)
                : new FormView(parameter, meta, parent, type);
            view.createPlugins(Metadata.plugins(meta));
            // plugins the opener added to the show parameter come after the form's own
            view.createPlugins(parameter.getCustPlugins());
        }
        kd.bos.form.events.PreOpenFormEventArgs preOpen = new kd.bos.form.events.PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            print(parent == null ? "host" : parent.getFormId(), "open " + (parameter instanceof ListShowParameter
                ? "list of " + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId()) + " cancelled: " + preOpen.getCancelMessage());
            return;
        }
        if (!(view instanceof ListView)) {
            kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
            view.fire(p -> {
                // The form is not built yet: the plugins have neither view nor model here.
                p.setView(null);
                try {
                    p.loadCustomControlMetas(metas);
                } finally {
                    p.setView(view);
                }
            });
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view.getModel().getDataEntityType());
            view.fire(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                view.setEntityType(typeArgs.getNewEntityType());
            }
        }
        String shown = parameter instanceof ListShowParameter ? "list of " + ((ListShowParameter) parameter).getBillFormId()
            + (((ListShowParameter) parameter).isLookUp() ? " (lookup)" : "") : parameter.getFormId() + " (" + parameter.getStatus() + ")";
        String text = "show form " + shown + " " + JSON.toJSONString(parameter.getCustomParams())
            + (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null
                ? " pkId=" + ((BillShowParameter) parameter).getPkId() : "");
        if (parent == null) {
            print("host", text);
        } else {
            parent.print(text);
        }
        if (parent != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            // A page shown inside a container of its parent: the parent stays the active form.
            OPEN.addLast(view);
        } else {
            OPEN.push(view);
        }
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(event));
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            FilterContainerInitArgs filterArgs = new FilterContainerInitArgs();
            filterArgs.getFastFilterColumns().addAll(list.getFastFilterColumns());
            list.fire(p -> ((AbstractListPlugin) p).filterContainerInit(filterArgs));
            BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(list.getColumns());
            list.fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(columnArgs));
            if (view instanceof TreeListView) {
                list.fire(p -> {
                    if (p instanceof StandardTreeListPlugin) {
                        ((StandardTreeListPlugin) p).initializeTree(event);
                    }
                });
            }
        } else if (view.getMeta().getString("entity") != null) {
            Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pkId != null) {
                view.getModel().load(pkId);
                view.fire(p -> p.afterLoadData(event));
            } else {
                kd.bos.entity.datamodel.events.BizDataEventArgs bizData = new kd.bos.entity.datamodel.events.BizDataEventArgs();
                view.fire(p -> p.createNewData(bizData));
                ((AbstractFormDataModel) view.getModel()).createNewData(bizData.getDataEntity());
                // values a plugin sets while the new record is created fire no change events
                view.getModel().beginInit();
                try {
                    view.fire(p -> p.afterCreateNewData(event));
                } finally {
                    view.getModel().endInit();
                }
            }
        }
        // Values the plugins put into the model while it is bound to the form raise no change events.
        view.getModel().beginInit();
        try {
            view.fire(p -> p.beforeBindData(event));
        } finally {
            view.getModel().endInit();
        }
        view.fire(p -> p.afterBindData(event));
        view.updateView();
    }

    /**
     * A form is about to close: its plugins hear beforeClosed. One may cancel it (the form stays open), e.g. to ask about
     * unsaved changes first and close the view itself from the answer's callback. Returns whether the form may close.
     */
    public static boolean beforeClosed(FormView view) {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            view.print("close cancelled");
        }
        return !event.isCancel();
    }

    /** A form closed: the form that opened it hears its close callback with the data it returned. */
    public static void closed(FormView view, Object returnData) {
        OPEN.remove(view);
        // the pages shown inside the form's containers go with it
        OPEN.removeIf(v -> v.getParentView() == view && v.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer);
        view.fire(p -> p.pageRelease(new EventObject(view)));
        view.print("closed");
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : parent.getPlugins()) {
                if (plugin == callBack.getPlugin() || (callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName()))) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    private static void close(String json) {
        FormView view = active();
        Object data = view.getReturnData();
        if (!json.isEmpty()) {
            data = JSON.parse(json, Feature.OrderedField);
        } else if (data == null && view instanceof ListView && ((ListView) view).getListShowParameter().isLookUp()) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(((ListView) view).getSelectedRows());
            data = rows;
        }
        view.returnDataToParent(data);
        view.close();
    }

    // ---- the user's input

    private static void set(String rest) {
        FormView view = active();
        String[] parts = rest.split("\\s+");
        String field = parts[0];
        int row = -1;
        String value = rest.substring(field.length()).trim();
        if (parts.length > 2 && parts[parts.length - 1].matches("\\d+") && ((AbstractFormDataModel) view.getModel()).entryOf(field) != null) {
            row = Integer.parseInt(parts[parts.length - 1]);
            value = value.substring(0, value.lastIndexOf(' ')).trim();
        }
        if (value.startsWith("@")) {
            value = seen(view, value.substring(1));
        }
        if ("null".equals(value) || "\"\"".equals(value)) {
            value = null;
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        view.getModel().setValue(field, value, row);
    }

    /**
     * What the person reads and types: "@sms" the code in the last text message, "@<control>" the text its picture
     * shows.
     */
    private static String seen(FormView view, String what) {
        String text = "sms".equals(what) ? kd.bos.servicehelper.message.SmsServiceHelper.getLastMessage() : pictureText(view, what);
        if (text == null) {
            throw new IllegalStateException("nothing to read in " + what);
        }
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("\\d{4,}").matcher(text);
        return "sms".equals(what) && code.find() ? code.group() : text;
    }

    /** The text a control's SVG picture (a data URL) shows; null when it shows none. */
    private static String pictureText(FormView view, String key) {
        for (Map.Entry<String, Object> e : view.getClientState().entrySet()) {
            String value = String.valueOf(e.getValue());
            String prefix = "data:image/svg+xml;base64,";
            if (e.getKey().startsWith(key + ".") && value.startsWith(prefix)) {
                String svg = new String(java.util.Base64.getDecoder().decode(value.substring(prefix.length())), StandardCharsets.UTF_8);
                java.util.regex.Matcher text = java.util.regex.Pattern.compile("<text[^>]*>([^<]*)</text>").matcher(svg);
                return text.find() ? text.group(1) : null;
            }
        }
        return null;
    }

    private static void addRows(String entry, int count) {
        FormView view = active();
        kd.bos.entity.datamodel.RowDataEntity[] rows = new kd.bos.entity.datamodel.RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            int row = view.getModel().createNewEntryRow(entry);
            rows[i] = new kd.bos.entity.datamodel.RowDataEntity(row, view.getModel().getEntryRowEntity(entry, row));
        }
        EntryProp prop = (EntryProp) view.getModel().getDataEntityType().getProperty(entry);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(prop, rows)));
    }

    private static void deleteRows(String entry, int[] rows) {
        FormView view = active();
        view.getModel().deleteEntryRows(entry, rows);
        EntryProp prop = (EntryProp) view.getModel().getDataEntityType().getProperty(entry);
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rows)));
    }

    private static void select(String key, int[] rows) {
        FormView view = active();
        if (view instanceof ListView && view.getModel().getProperty(key) == null) {
            ((ListView) view).select(rows);
            view.print("selected " + ((ListView) view).getSelectedRows());
        } else {
            ((EntryGrid) view.getControl(key)).selectRows(rows);
        }
    }

    private static void click(String key, String arg) {
        FormView view = active();
        if (view instanceof ListView && arg != null && !(view.getControl(key) instanceof TreeView)) {
            ListView list = (ListView) view;
            int index = Integer.parseInt(arg);
            kd.bos.entity.datamodel.ListSelectedRow row = list.toSelectedRow(list.rows().get(index));
            row.setRowKey(index);
            list.setFocusRow(row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list.getControl("billlistap"), key, index, row));
            list.fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(list, row.getPrimaryKeyValue(), OperationStatus.VIEW);
            }
            return;
        }
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(key);
        if (entry != null && arg != null) {
            ((EntryGrid) view.getControl(entry)).hyperLinkClick(key, Integer.parseInt(arg));
            return;
        }
        Control control = view.getControl(key);
        if (control instanceof TreeView) {
            TreeView tree = (TreeView) control;
            kd.bos.entity.tree.TreeNode node = tree.getNodes().get(arg);
            tree.focusNode(node);
            tree.treeNodeClick(node == null ? null : node.getParentid(), arg);
        } else if (control instanceof HisModelBasedataEdit) {
            Map<String, Object> param = new java.util.HashMap<>();
            param.put("id", Store.toId(view.getModel().getValue(key)));
            ((HisModelBasedataEdit) control).viewDetail(param);
        } else if (control instanceof kd.bos.ext.form.control.Listbox) {
            ((kd.bos.ext.form.control.Listbox) control).itemClick(arg);
        } else if (!control.getClickListeners().isEmpty()) {
            control.click();
        } else {
            List<Toolbar> toolbars = view.getControls().values().stream().filter(c -> c instanceof Toolbar).map(c -> (Toolbar) c)
                .collect(Collectors.toList());
            JSONObject items = view.getMeta().getJSONObject("items");
            String operation = items == null ? null : items.getString(key);
            for (Toolbar toolbar : toolbars) {
                toolbar.itemClick(key, operation);
            }
            if (operation != null) {
                operate(view, operation);
            }
        }
    }

    private static void search(String text) {
        FormView view = active();
        kd.bos.form.control.Search box = view.getControls().values().stream().filter(c -> c instanceof kd.bos.form.control.Search)
            .map(c -> (kd.bos.form.control.Search) c).findFirst().orElse(null);
        if (box != null) {
            // A search box of the form: it keeps the text and tells its listeners.
            box.search(text);
            return;
        }
        view.fire(p -> {
            if (p instanceof SearchEnterListener) {
                ((SearchEnterListener) p).search(new SearchEnterEvent(view, text));
            }
        });
        if (view instanceof TreeListView) {
            view.print("tree focus: " + ((TreeListView) view).getTreeView().getTreeState().getFocusNodeId());
        }
    }

    private static void f7(String field, int row) {
        FormView view = active();
        if (view instanceof ListView && view.getModel().getProperty(field.split("\\.")[0]) != null && field.contains(".")) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field);
            view.fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(event));
            printF7(view, field.split("\\.")[0], event.getQfilters(), event.isCancel());
            return;
        }
        BasedataEdit edit = view.getControl(field);
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(field);
        int rowIndex = entry == null ? -1 : (row < 0 ? view.getModel().getEntryCurrentRowIndex(entry) : row);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, rowIndex);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, view.getModel().getProperty(field), rowIndex);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(event.getFormShowParameter().getListFilterParameter().getQFilters());
        printF7(view, field, filters, event.isCancel());
    }

    private static void printF7(FormView view, String field, List<QFilter> filters, boolean cancel) {
        if (cancel) {
            view.print("f7 " + field + " cancelled");
            return;
        }
        IDataEntityProperty prop = view.getModel().getProperty(field);
        String matches = "";
        if (prop instanceof BasedataProp && Metadata.hasEntity(((BasedataProp) prop).getBaseEntityId())) {
            matches = " -> " + Store.find(((BasedataProp) prop).getBaseEntityId(), filters.toArray(new QFilter[0]), "id").stream()
                .map(o -> o.getString("number")).collect(Collectors.toList());
        }
        view.print("f7 " + field + " filters " + filters + matches);
    }

    private static void answer(String answer) {
        FormView view = active();
        ConfirmCallBackListener listener = view.takePendingConfirm();
        if (listener == null) {
            throw new IllegalStateException("no message box to answer on " + view.getFormId());
        }
        MessageBoxResult result;
        switch (answer.toLowerCase()) {
            case "yes":
                result = MessageBoxResult.Yes;
                break;
            case "no":
                result = MessageBoxResult.No;
                break;
            case "ok":
                result = MessageBoxResult.OK;
                break;
            default:
                result = MessageBoxResult.Cancel;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result, view.getPendingCustomValue());
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    // ---- operations

    /** beforeDoOperation, the operation itself, then afterDoOperation with its result. */
    public static OperationResult operate(FormView view, String operateKey) {
        return operate(view, operateKey, null);
    }

    /** An operation a plugin invokes with an option: the operation sees the option's variables. */
    public static OperationResult operate(FormView view, String operateKey, kd.bos.dataentity.OperateOption option) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        if (view instanceof ListView) {
            selected.addAll(((ListView) view).getSelectedRows());
        }
        FormOperate operate = new FormOperate(operateKey, null, selected);
        if (option != null) {
            operate.getOption().getVariables().putAll(option.getVariables());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            view.print("op " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        String permItem = view.getMeta().getJSONObject("permissions") == null ? null
            : view.getMeta().getJSONObject("permissions").getString(operateKey);
        if (permItem != null && !kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(), view.getEntityId(), permItem)) {
            // The operation's permission item, as the form's metadata names it ("permissions"), is not the user's.
            String message = "无权限执行操作：" + operateKey;
            result.setSuccess(false);
            result.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateInfo("", message,
                kd.bos.entity.validate.ErrorLevel.Error, null, 0));
            view.print("op " + operateKey + " refused: " + message);
        } else if (operationPlugins(view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormId(), operateKey,
            view instanceof ListView ? loadAll(((ListView) view).getBillFormId(), selected.getPrimaryKeyValues())
                : new DynamicObject[] {view.getModel().getDataEntity(true)}, operate.getOption(), result)) {
            runOperation(view, operateKey, selected, result);
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /**
     * The operation's server-side plugins, as the form's metadata registers them ("opplugins": operation to class names),
     * each given the records, the caller's option and the result; false when one of them reported an error.
     */
    public static boolean operationPlugins(String formId, String operateKey, DynamicObject[] objects,
        kd.bos.dataentity.OperateOption option, OperationResult result) {
        JSONObject registered = Metadata.form(formId).getJSONObject("opplugins");
        if (registered == null || registered.getJSONArray(operateKey) == null) {
            return true;
        }
        for (String className : registered.getJSONArray(operateKey).toJavaList(String.class)) {
            kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin;
            try {
                plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + className, e);
            }
            plugin.initialize(option == null ? kd.bos.dataentity.OperateOption.create() : option, result);
            plugin.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey, objects));
            if (!result.getAllErrorInfo().isEmpty()) {
                result.setSuccess(false);
                return false;
            }
        }
        return true;
    }

    private static DynamicObject[] loadAll(String entity, Object[] ids) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.load(entity, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static void runOperation(FormView view, String operateKey, ListSelectedRowCollection selected, OperationResult result) {
        String status = null;
        switch (operateKey) {
            case "new":
                if (view instanceof ListView) {
                    showBill((ListView) view, null, OperationStatus.ADDNEW);
                }
                return;
            case "modify":
            case "view":
                if (view instanceof ListView && !selected.isEmpty()) {
                    showBill((ListView) view, selected.get(0).getPrimaryKeyValue(),
                        "view".equals(operateKey) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                return;
            case "delete":
                if (view instanceof ListView) {
                    for (Object pk : selected.getPrimaryKeyValues()) {
                        Store.delete(((ListView) view).getBillFormId(), pk);
                        result.getSuccessPkIds().add(pk);
                    }
                } else {
                    Store.delete(view.getEntityId(), view.getModel().getPKValue());
                }
                view.print("op delete: deleted " + (view instanceof ListView ? result.getSuccessPkIds() : view.getModel().getPKValue()));
                return;
            case "close":
                view.close();
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "save":
                status = "A";
                break;
            default:
                if (view instanceof ListView) {
                    result.getSuccessPkIds().addAll(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
                }
                view.print("op " + operateKey + " done");
                return;
        }
        if (view instanceof ListView) {
            for (Object pk : selected.getPrimaryKeyValues()) {
                DynamicObject obj = Store.load(((ListView) view).getBillFormId(), pk);
                setStatus(obj, status, "save".equals(operateKey));
                Store.save(obj);
                result.getSuccessPkIds().add(pk);
            }
        } else {
            DynamicObject obj = view.getModel().getDataEntity(true);
            setStatus(obj, status, "save".equals(operateKey));
            result.getSuccessPkIds().add(Store.save(obj));
            view.getModel().setDataChanged(false);
        }
        view.print("op " + operateKey + ": saved " + result.getSuccessPkIds());
    }

    private static void setStatus(DynamicObject obj, String status, boolean onlyWhenEmpty) {
        for (String field : new String[] {"status", "billstatus"}) {
            if (obj.getDataEntityType().getProperty(field) != null && (!onlyWhenEmpty || obj.get(field) == null)) {
                obj.set(field, status);
            }
        }
    }

    private static void showBill(ListView list, Object pk, OperationStatus status) {
        String billFormId = list.getBillFormId();
        String kind = Metadata.form(billFormId).getString("kind");
        BillShowParameter parameter = "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, parameter);
        list.fire(p -> ((AbstractListPlugin) p).beforeShowBill(event));
        if (!event.isCancel()) {
            list.showForm(parameter);
        }
    }

    // ---- show

    private static void show(String key) {
        FormView view = active();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            if (key == null) {
                view.print("columns " + list.getColumns());
            }
            List<ListView.ListRow> rows = list.rows();
            for (int i = 0; i < rows.size(); i++) {
                view.print("row " + i + ": " + String.join(", ", list.packagedCells(rows.get(i))));
            }
            view.print(rows.size() + " rows, selected " + list.getSelectedRows());
            if (!view.getHidden().isEmpty()) {
                view.print("hidden " + view.getHidden());
            }
            if (view instanceof TreeListView) {
                TreeListView tree = (TreeListView) view;
                view.print("tree " + tree.getTreeView().getNodes().values() + ", focus "
                    + tree.getTreeView().getTreeState().getFocusNodeId());
            }
            return;
        }
        if (key != null && view.getModel().getProperty(key) == null) {
            // A control that is no field: what the plugins had it show (text, items, url ...).
            view.getClientState().entrySet().stream().filter(e -> e.getKey().startsWith(key + "."))
                .forEach(e -> view.print(e.getKey() + " = " + e.getValue()));
            String picture = pictureText(view, key);
            if (picture != null) {
                view.print(key + " shows " + picture);
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties().values()) {
            if (key != null && !key.equals(prop.getName())) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                view.print(prop.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    view.print("  row " + i + ": " + format(rows.get(i)));
                }
            } else if (data.get(prop.getName()) != null || key != null) {
                view.print(prop.getName() + " = " + formatValue(data.get(prop.getName())));
            }
        }
        if (key == null) {
            List<String> locked = view.getLockedCells().stream().filter(cell -> {
                String entry = cell.substring(0, cell.indexOf('['));
                int row = Integer.parseInt(cell.substring(cell.indexOf('[') + 1, cell.indexOf(']')));
                return view.getModel().getDataEntityType().getProperty(entry) == null || row < view.getModel().getEntryRowCount(entry);
            }).collect(Collectors.toList());
            view.print("hidden " + view.getHidden() + ", disabled " + view.getDisabled() + ", must input "
                + view.getMustInput() + ", locked " + locked);
        }
    }

    private static String format(DynamicObject row) {
        return row.getValues().entrySet().stream().filter(e -> e.getValue() != null && !"id".equals(e.getKey()))
            .map(e -> e.getKey() + "=" + formatValue(e.getValue())).collect(Collectors.joining(", "));
    }

    private static String formatValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (obj.getValues().containsKey("fbasedataid")) {
                return formatValue(obj.get("fbasedataid"));
            }
            return obj.getPkValue() + "(" + (obj.getString("number") == null ? "" : obj.getString("number")) + ")";
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(FormHost::formatValue).collect(Collectors.toList()).toString();
        }
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        return String.valueOf(value);
    }
}
