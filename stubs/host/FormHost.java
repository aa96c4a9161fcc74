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
import kd.bos.form.field.events.AfterF7SelectEvent;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormHost {
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    private static final List<String> OUTPUT = new ArrayList<>();
    private static int pages = 0;
    private static boolean echo = false;
    private static int request = 0;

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
        F7_LOOKUPS.clear();
        kd.bos.mvc.cache.PageCache.clearAll();
        COPIES.clear();
        pages = 0;
        Store.clear();
        kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().clear();
        RequestContext context = RequestContext.get();
        // the signed-in user is a user record, stored under its own id apart from the ids that scripts' records get
        DynamicObject user = new DynamicObject(Metadata.type("bos_user"));
        fillData(user, new JSONObject().fluentPut("id", context.getCurrUserId()).fluentPut("number", context.getUserName())
            .fluentPut("name", context.getUserName()));
        Store.save(user);
        print("host", "context: user " + context.getCurrUserId() + " (" + context.getUserName() + "), org " + context.getOrgId()
            + ", currency " + context.getCurrencyId());
        for (String line : lines) {
            String text = line.trim();
            if (!text.isEmpty() && !text.startsWith("#")) {
                if (echo) {
                    System.out.println("> " + text);
                }
                // each line is a new request: the forms it reaches get fresh plugin instances
                request++;
                if (!OPEN.isEmpty()) {
                    active().renewPlugins();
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

    /** The number of the current request (script line). */
    public static int request() {
        return request;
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

    /** An open page is shown again: it becomes the active form. */
    public static void activate(FormView view) {
        if (OPEN.remove(view)) {
            OPEN.push(view);
            view.print("shown again");
        }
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
        view.renewPlugins();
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
                f7(active(), parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : -1);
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
        FormView opener = parent;
        if (parent != null) {
            // A parent page that the code names (the main page of an embedded grid) is the page's parent, as on the platform.
            FormView named = parameter.getParentPageId() == null ? null : findView(parameter.getParentPageId());
            parent = named != null ? named : parent;
            parameter.setParentPageId(parent.getPageId());
            // a parent form id the opener set stays
            if (parameter.getParentFormId() == null || parameter.getParentFormId().isEmpty()) {
                parameter.setParentFormId(parent.getFormId());
            }
        }
        // the platform hands the show parameter on serialised: a collection arrives as a list of the same elements
        for (Map.Entry<String, Object> e : parameter.getCustomParams().entrySet()) {
            if (e.getValue() instanceof java.util.Collection && !(e.getValue() instanceof List)) {
                e.setValue(new ArrayList<>((java.util.Collection<?>) e.getValue()));
            }
        }
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            JSONObject billMeta = Metadata.form(list.getBillFormId());
            if (list.getCaption() == null || list.getCaption().isEmpty()) {
                // the list's caption: its bill form's, as the platform titles the list
                list.setCaption(kd.bos.form.FormMetadataCache.getFormConfig(list.getBillFormId()).getCaption().toString());
            }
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
            // A page shown inside a container of its parent: the parent stays the active form; shown by the parent itself, it
            // takes the place of the page the container showed before, which goes with the pages below it.
            if (parameter.getOpenStyle().getTargetKey() != null && opener == parent) {
                removeShownIn(parent, java.util.Collections.singleton(parameter.getOpenStyle().getTargetKey()));
            }
            OPEN.addLast(view);
        } else {
            OPEN.push(view);
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            FilterContainerInitArgs filterArgs = new FilterContainerInitArgs();
            filterArgs.getFastFilterColumns().addAll(list.getFastFilterColumns());
            list.fireList(p -> p.filterContainerInit(filterArgs));
            BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(list.getColumns());
            list.fireList(p -> p.beforeCreateListColumns(columnArgs));
            if (view instanceof TreeListView) {
                list.fire(p -> {
                    if (p instanceof StandardTreeListPlugin) {
                        ((StandardTreeListPlugin) p).initializeTree(new EventObject(view));
                    }
                });
            }
        }
        bind(view, parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null, true);
    }

    /** The platform's refresh of a form: its stored record loaded again, then bound again (a new record is only bound). */
    private static void refresh(FormView view) {
        Object pk = view.getMeta().getString("entity") == null ? null : view.getModel().getPKValue();
        boolean stored = pk != null && Store.toId(pk) != 0L && Store.load(view.getEntityId(), pk) != null;
        bind(view, stored ? pk : null, stored);
    }

    /**
     * A form's data loaded (the record of pkId, a copy or a new record) and bound, as when it opens and when its refresh
     * operation runs: the load events, then beforeBindData and afterBindData.
     */
    private static void bind(FormView view, Object pkId, boolean load) {
        FormShowParameter parameter = view.getFormShowParameter();
        EventObject event = new EventObject(view);
        if (load && !(view instanceof ListView) && view.getMeta().getString("entity") != null) {
            if (pkId != null) {
                view.getModel().load(pkId);
                // values a plugin sets while the record is loaded fire no change events
                view.getModel().beginInit();
                try {
                    view.fire(p -> p.afterLoadData(event));
                } finally {
                    view.getModel().endInit();
                }
            } else if (COPIES.containsKey(parameter.getPageId())) {
                // a copy: the new record holds the source's data, and the plugins hear afterCopyData
                ((AbstractFormDataModel) view.getModel()).createNewData(copyOf(COPIES.remove(parameter.getPageId()),
                    view.getModel().getDataEntityType(), true));
                view.getModel().beginInit();
                try {
                    view.fire(p -> p.afterCopyData(event));
                } finally {
                    view.getModel().endInit();
                }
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
        OPEN.removeIf(v -> below(v, view));
        view.fire(p -> p.pageRelease(new EventObject(view)));
        view.print("closed");
        Object[] lookup = F7_LOOKUPS.remove(view.getPageId());
        if (lookup != null) {
            f7Returned(lookup, returnData);
            return;
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : parent.getPlugins()) {
                // the plugin instance of this request, of the class that asked
                if (plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** The pages a form shows inside the given containers of its own go, with the pages below them. */
    public static void removeShownIn(FormView form, java.util.Collection<String> containers) {
        List<FormView> shown = OPEN.stream().filter(v -> v.getParentView() == form
            && containers.contains(v.getFormShowParameter().getOpenStyle().getTargetKey())).collect(Collectors.toList());
        for (FormView page : shown) {
            OPEN.remove(page);
            OPEN.removeIf(v -> below(v, page));
        }
    }

    /** Whether a page was opened, directly or through others, by the given form. */
    private static boolean below(FormView page, FormView form) {
        for (FormView parent = (FormView) page.getParentView(); parent != null; parent = (FormView) parent.getParentView()) {
            if (parent == form) {
                return true;
            }
        }
        return false;
    }

    private static void close(String json) {
        FormView view = active();
        Object data = view.getReturnData();
        if (!json.isEmpty()) {
            data = JSON.parse(json, Feature.OrderedField);
        } else if (data == null && view instanceof ListView && ((ListView) view).getListShowParameter().isLookUp()
            && !((ListView) view).getSelectedRows().isEmpty()) {
            // a lookup closed with rows selected hands them back; with none, it hands back nothing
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
        if (parts.length > 2 && parts[parts.length - 1].matches("\\d+") && ((AbstractFormDataModel) view.getModel()).entryOf(field, 0) != null) {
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
        addRows(active(), entry, count);
    }

    private static void addRows(FormView view, String entry, int count) {
        kd.bos.entity.datamodel.RowDataEntity[] rows = new kd.bos.entity.datamodel.RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            int row = view.getModel().createNewEntryRow(entry);
            rows[i] = new kd.bos.entity.datamodel.RowDataEntity(row, view.getModel().getEntryRowEntity(entry, row));
        }
        EntryProp prop = (EntryProp) view.getModel().getProperty(entry);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(prop, rows)));
    }

    private static void deleteRows(String entry, int[] rows) {
        FormView view = active();
        view.getModel().deleteEntryRows(entry, rows);
        EntryProp prop = (EntryProp) view.getModel().getProperty(entry);
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rows)));
    }

    private static void select(String key, int[] rows) {
        FormView view = active();
        if (view instanceof ListView && view.getModel().getProperty(key) == null) {
            ListView list = (ListView) view;
            list.select(rows);
            view.print("selected " + list.getSelectedRows());
            // a click on a row of the list: its list plugins hear it with the rows selected
            kd.bos.list.events.ListRowClickEvent click = new kd.bos.list.events.ListRowClickEvent(list,
                rows.length == 0 ? -1 : rows[rows.length - 1], list.getSelectedRows());
            list.fireList(p -> p.listRowClick(click));
        } else {
            ((EntryGrid) view.getControl(key)).selectRows(rows);
        }
    }

    private static void click(String key, String arg) {
        FormView view = active();
        if (view instanceof ListView && arg != null && ((ListView) view).isOperationColumnItem(key)) {
            // an operation in the operation column of a row: the row is selected, then its operation runs
            ((ListView) view).select(new int[] {Integer.parseInt(arg)});
            operate(view, key);
            return;
        }
        if (view instanceof ListView && arg != null && !(view.getControl(key) instanceof TreeView)) {
            ListView list = (ListView) view;
            int index = Integer.parseInt(arg);
            kd.bos.entity.datamodel.ListSelectedRow row = list.toSelectedRow(list.rows().get(index));
            row.setRowKey(index);
            list.setFocusRow(row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list.getControl("billlistap"), key, index, row));
            list.fireList(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(list, row.getPrimaryKeyValue(), OperationStatus.VIEW);
            }
            return;
        }
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(key);
        if (entry != null && arg != null && !view.getControl(key).getClickListeners().isEmpty()) {
            // the button of a field in a row: the row takes the focus and the button's listeners hear it
            view.getModel().setEntryCurrentRowIndex(entry, Integer.parseInt(arg));
            view.getControl(key).click();
            return;
        }
        if (entry != null && arg != null) {
            ((EntryGrid) view.getControl(entry)).hyperLinkClick(key, Integer.parseInt(arg));
            return;
        }
        Control control = view.getControl(key);
        if (control instanceof kd.bos.form.cardentry.CardEntry && arg != null) {
            // a card of a card entry: it is selected and its row-click listeners hear it
            ((kd.bos.form.cardentry.CardEntry) control).rowClick(Integer.parseInt(arg));
            return;
        }
        if (control instanceof TreeView) {
            TreeView tree = (TreeView) control;
            kd.bos.entity.tree.TreeNode node = tree.getNodes().get(arg);
            tree.focusNode(node);
            tree.treeNodeClick(node == null ? null : node.getParentid(), arg);
        } else if (control instanceof HisModelBasedataEdit
            || (control instanceof BasedataEdit && control.getClickListeners().isEmpty())) {
            // the link of the field's value; an empty field has none, and a click on it does nothing
            if (view.getModel().getValue(key) != null) {
                viewDetail(view, (BasedataEdit) control, key);
            }
        } else if (control instanceof kd.bos.ext.form.control.Listbox) {
            ((kd.bos.ext.form.control.Listbox) control).itemClick(arg);
        } else if (!control.getClickListeners().isEmpty()) {
            control.click();
        } else {
            List<Toolbar> toolbars = view.getControls().values().stream().filter(c -> c instanceof Toolbar).map(c -> (Toolbar) c)
                .collect(Collectors.toList());
            JSONObject items = view.getMeta().getJSONObject("items");
            String operation = items == null ? null : items.getString(key);
            boolean clicked = true;
            for (Toolbar toolbar : toolbars) {
                clicked &= toolbar.itemClick(key, operation);
            }
            // a listener that cancels the click (beforeItemClick) stops its operation
            if (operation != null && clicked) {
                operate(view, operation);
            }
        }
    }

    /**
     * The link of a base-data field's value: the form's plugins that take BeforeF7ViewDetailEvent (as consumers of it)
     * hear it first; if none cancels, the referenced record opens for viewing.
     */
    @SuppressWarnings("unchecked")
    private static void viewDetail(FormView view, BasedataEdit edit, String key) {
        Object pkId = Store.toId(view.getModel().getValue(key));
        kd.bos.form.field.events.BeforeF7ViewDetailEvent event = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(edit, pkId);
        List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> listeners = new ArrayList<>();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            for (java.lang.reflect.Type type : plugin.getClass().getGenericInterfaces()) {
                if (type instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) type).getRawType() == java.util.function.Consumer.class
                    && ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0]
                        == kd.bos.form.field.events.BeforeF7ViewDetailEvent.class) {
                    listeners.add((java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>) plugin);
                }
            }
        }
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener : listeners) {
            listener.accept(event);
        }
        if (event.isCancel()) {
            return;
        }
        Map<String, Object> param = new java.util.HashMap<>();
        param.put("id", pkId);
        if (edit instanceof HisModelBasedataEdit) {
            ((HisModelBasedataEdit) edit).viewDetail(param);
        } else {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(((BasedataProp) edit.getProperty()).getBaseEntityId());
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            view.showForm(parameter);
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

    /** Opens a base-data field's lookup as its F7 button does: the f7 line, and a plugin's BasedataEdit.click. */
    public static void f7(FormView view, String field, int row) {
        if (view instanceof ListView && view.getModel().getProperty(field.split("\\.")[0]) != null && field.contains(".")) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field);
            ((ListView) view).fireList(p -> p.filterContainerBeforeF7Select(event));
            printF7(view, field.split("\\.")[0], event.getQfilters(), event.isCancel());
            return;
        }
        BasedataEdit edit = view.getControl(field);
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(field);
        int rowIndex = entry == null ? -1 : (row < 0 ? view.getModel().getEntryCurrentRowIndex(entry) : row);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, rowIndex);
        }
        IDataEntityProperty prop = view.getModel().getProperty(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, rowIndex, view.getModel().getValue(field, rowIndex));
        // the lookup list the platform opens, with its own filter: audited and enabled base data only
        ListShowParameter lookup = event.getFormShowParameter();
        List<QFilter> platform = new ArrayList<>();
        String base = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        if (base != null && Metadata.hasEntity(base)) {
            if (Metadata.type(base).getProperty("status") != null) {
                platform.add(new QFilter("status", "=", "C"));
            }
            if (Metadata.type(base).getProperty("enable") != null) {
                platform.add(new QFilter("enable", "=", "1"));
            }
        }
        lookup.getListFilterParameter().getQFilters().addAll(platform);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        if (edit.getQFilter() != null) {
            filters.add(0, edit.getQFilter());
        }
        filters.addAll(event.getFormShowParameter().getListFilterParameter().getQFilters());
        // printed: the plugins' filters; offered: the records that all filters leave
        List<QFilter> printed = filters.stream().filter(f -> platform.stream().noneMatch(own -> own == f)).collect(Collectors.toList());
        printF7(view, field, printed, filters, event.isCancel());
        if (event.isCancel() || base == null || !Metadata.hasEntity(base)) {
            return;
        }
        lookup.setBillFormId(base);
        lookup.setLookUp(true);
        lookup.getListFilterParameter().getQFilters().clear();
        lookup.getListFilterParameter().getQFilters().addAll(filters);
        if (lookup.getCloseCallBack() == null) {
            // no plugin takes the return itself: the field takes the selected rows (see closed)
            F7_LOOKUPS.put(lookup.getPageId(), new Object[] {view, field, rowIndex, edit});
        }
        view.showForm(lookup);
    }

    /** Open lookup lists of base-data fields, by page id: the form, field, row and editor that take their return. */
    private static final Map<String, Object[]> F7_LOOKUPS = new java.util.HashMap<>();

    /** A field's lookup list closed with rows selected: the field takes them, then its after-select listeners hear it. */
    private static void f7Returned(Object[] lookup, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        FormView view = (FormView) lookup[0];
        String field = (String) lookup[1];
        int row = (Integer) lookup[2];
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        IDataEntityProperty prop = view.getModel().getProperty(field);
        Object value = prop instanceof kd.bos.entity.property.MulBasedataProp ? Arrays.asList(rows.getPrimaryKeyValues())
            : rows.get(0).getPrimaryKeyValue();
        view.getModel().setValue(field, value, row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(lookup[3], String.valueOf(rows.get(0).getPrimaryKeyValue()));
        new ArrayList<>(((BasedataEdit) view.getControl(field)).getAfterF7SelectListeners()).forEach(l -> l.afterF7Select(after));
    }

    private static void printF7(FormView view, String field, List<QFilter> filters, boolean cancel) {
        printF7(view, field, filters, filters, cancel);
    }

    private static void printF7(FormView view, String field, List<QFilter> filters, List<QFilter> all, boolean cancel) {
        if (cancel) {
            view.print("f7 " + field + " cancelled");
            return;
        }
        IDataEntityProperty prop = view.getModel().getProperty(field);
        String matches = "";
        if (prop instanceof BasedataProp && Metadata.hasEntity(((BasedataProp) prop).getBaseEntityId())) {
            matches = " -> " + Store.find(((BasedataProp) prop).getBaseEntityId(), all.toArray(new QFilter[0]), "id").stream()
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
                // the platform answers a box's OK button as Yes
                result = MessageBoxResult.Yes;
                break;
            default:
                result = MessageBoxResult.Cancel;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result, view.getPendingCustomValue());
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (listener.getPlugin() == null || listener.getPlugin().getClass() == plugin.getClass()) {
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
            String refused = rowsRefused((ListView) view, operateKey, selected);
            if (refused != null) {
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.setMessage(refused);
                view.print("op " + operateKey + " refused: " + refused);
                return result;
            }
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
        DynamicObject[] records = view instanceof ListView
            ? BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), Metadata.type(view.getEntityId()))
            : new DynamicObject[] {view.getModel().getDataEntity(true)};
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
        } else if (mustInputMissing(view, operateKey) != null) {
            // as the platform's check of must-input fields refuses a save or submit, naming the field left empty
            String message = "请填写“" + mustInputMissing(view, operateKey) + "”。";
            result.setSuccess(false);
            result.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateInfo("", message,
                kd.bos.entity.validate.ErrorLevel.Error, null, 0));
            view.print("op " + operateKey + " failed: " + message);
        } else if (operationPlugins(view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormId(), operateKey,
            records, operate.getOption(), result)) {
            runOperation(view, operateKey, selected, records, result, operate.getOption());
        } else {
            // as the platform shows an operation's errors
            result.getAllErrorInfo().forEach(info -> view.print("op " + operateKey + " failed: " + info.getMessage()));
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if ("saveandnew".equals(operateKey) && result.isSuccess() && !(view instanceof ListView)) {
            // saved, the form goes on with a new record
            view.getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            bind(view, null, true);
        }
        return result;
    }

    /**
     * The first must-input field (as plugins set it, shown) that a save or submit of a form finds empty, or null: a header
     * field, or an entry field in any of its rows; text empty, numbers 0, base data none.
     */
    private static String mustInputMissing(FormView view, String operateKey) {
        if (view instanceof ListView || !("save".equals(operateKey) || "submit".equals(operateKey))) {
            return null;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        for (String field : view.getMustInput()) {
            if (hidden(view, field) || model.getProperty(field) == null) {
                continue;
            }
            String entry = model.entryOf(field);
            List<DynamicObject> holders = entry == null ? java.util.Collections.singletonList(model.getDataEntity())
                : model.getEntryEntity(entry);
            for (DynamicObject holder : holders) {
                Object value = holder.get(field);
                if (value == null || value.toString().trim().isEmpty()
                    || (value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).signum() == 0)
                    || ((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() == 0L)
                    || (value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty())) {
                    return field;
                }
            }
        }
        return null;
    }

    /** Whether a control is hidden, itself or inside a hidden panel of the form's metadata ("container(...)"). */
    private static boolean hidden(FormView view, String key) {
        if (view.getHidden().contains(key)) {
            return true;
        }
        JSONObject controls = view.getMeta().getJSONObject("controls");
        for (String panel : controls == null ? java.util.Collections.<String>emptySet() : controls.keySet()) {
            String kind = controls.getString(panel);
            if (kind.startsWith("container(") && Arrays.asList(kind.substring(10, kind.length() - 1).split(",")).contains(key)
                && hidden(view, panel)) {
                return true;
            }
        }
        return false;
    }

    /** List operations that act on the selected rows: the platform's own and those of the list's operation column. */
    private static final List<String> ROW_OPERATIONS = Arrays.asList("delete", "submit", "unsubmit", "audit", "unaudit", "copy",
        "modify", "view", "enable", "disable");

    /**
     * Why the platform refuses a list operation before it starts, or null: a row operation with no row selected, or an
     * operation-column item locked in a selected row.
     */
    private static String rowsRefused(ListView list, String operateKey, ListSelectedRowCollection selected) {
        boolean column = list.isOperationColumnItem(operateKey);
        if ("new".equals(operateKey) || (!column && !ROW_OPERATIONS.contains(operateKey))) {
            return null;
        }
        if (selected.isEmpty()) {
            return "请选择要执行的数据。";
        }
        if (column) {
            List<ListView.ListRow> rows = list.rows();
            for (kd.bos.entity.datamodel.ListSelectedRow row : selected) {
                if (row.getRowKey() >= 0 && row.getRowKey() < rows.size() && list.operationLocked(rows.get(row.getRowKey()), operateKey)) {
                    return operateKey + " is locked in row " + row.getRowKey();
                }
            }
        }
        return null;
    }

    /**
     * The operation's server-side plugins, as the form's metadata registers them ("opplugins": operation to class names),
     * each given the records, the caller's option and the result; false when one of them reported an error or cancelled it.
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
            kd.bos.entity.plugin.args.BeginOperationTransactionArgs args =
                new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey, objects);
            plugin.beginOperationTransaction(args);
            if (!result.getAllErrorInfo().isEmpty() || args.isCancelOperation()) {
                result.setSuccess(false);
                return false;
            }
        }
        return true;
    }

    /** The operation on the form's record, or on the list's selected records (loaded once, as its plugins got them). */
    private static void runOperation(FormView view, String operateKey, ListSelectedRowCollection selected, DynamicObject[] records,
        OperationResult result, kd.bos.dataentity.OperateOption option) {
        java.util.regex.Matcher entryOp = ENTRY_OPERATION.matcher(operateKey);
        switch (entryOp.matches() ? entryOp.group(2) : operateKey) {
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
                        Store.delete(view.getEntityId(), pk);
                        result.getSuccessPkIds().add(pk);
                    }
                    ((ListView) view).clearSelection();
                } else {
                    Store.delete(view.getEntityId(), view.getModel().getPKValue());
                }
                view.print("op delete: deleted " + (view instanceof ListView ? result.getSuccessPkIds() : view.getModel().getPKValue()));
                return;
            case "close":
                view.close();
                return;
            case "refresh":
                // a list reads its rows from the store whenever it shows them
                if (!(view instanceof ListView)) {
                    refresh(view);
                }
                view.print("op refresh done");
                return;
            case "newentry":
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
                if (!(view instanceof ListView)) {
                    entryOperation(view, operateKey);
                    return;
                }
                break;
            case "insertdata_his":
            case "auditconfirmchange":
            case "confirmchange":
            case "saveafteraudit":
                // the history model's saves: the changed record becomes the current version, the former one history;
                // a save after audit hands the new version's id back to the form as option "currentPkId"
                if (!(view instanceof ListView)) {
                    insertHistory(view, operateKey, result);
                    if ("saveafteraudit".equals(operateKey)) {
                        option.setVariableValue("currentPkId", String.valueOf(result.getSuccessPkIds().get(0)));
                    }
                    return;
                }
                break;
            case "copy":
                showCopy(view, view instanceof ListView ? Store.load(view.getEntityId(), selected.get(0).getPrimaryKeyValue())
                    : view.getModel().getDataEntity(true));
                return;
            case "submit":
            case "audit":
            case "savedraft":
            case "save":
            case "saveandnew":
                break;
            default:
                if (view instanceof ListView) {
                    result.getSuccessPkIds().addAll(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
                }
                view.print("op " + operateKey + " done");
                return;
        }
        if (view instanceof ListView) {
            for (DynamicObject obj : records) {
                result.getSuccessPkIds().add(persist(obj, operateKey));
            }
        } else {
            result.getSuccessPkIds().add(persist(view.getModel().getDataEntity(true), operateKey));
            view.getModel().setDataChanged(false);
        }
        view.print("op " + operateKey + ": saved " + result.getSuccessPkIds());
    }

    /** The platform's entry operations: "<prefix>_newentry" and the like act on the entry whose name starts with the prefix. */
    private static final java.util.regex.Pattern ENTRY_OPERATION =
        java.util.regex.Pattern.compile("(?:([a-z0-9]+)_)?(newentry|deleteentry|moveentryup|moveentrydown)");

    /**
     * An entry operation of a form: a new row (with its row event), the selected rows deleted, or moved up or down one place
     * (they stay selected). The entry is the one the operation names: the metadata's "entryops" (operation to entry), else
     * the entry whose name starts with the key's prefix, else the form's first entry.
     */
    private static void entryOperation(FormView view, String operateKey) {
        java.util.regex.Matcher matcher = ENTRY_OPERATION.matcher(operateKey);
        matcher.matches();
        JSONObject named = view.getMeta().getJSONObject("entryops");
        String entry = named == null ? null : named.getString(operateKey);
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties()) {
            if (entry == null && prop instanceof EntryProp && (matcher.group(1) == null || prop.getName().startsWith(matcher.group(1)))) {
                entry = prop.getName();
            }
        }
        if (entry == null) {
            view.print("op " + operateKey + " done");
            return;
        }
        EntryGrid grid = view.getControl(entry);
        int[] selected = grid.getSelectRows().length > 0 ? grid.getSelectRows().clone()
            : view.getModel().getEntryCurrentRowIndex(entry) >= 0 ? new int[] {view.getModel().getEntryCurrentRowIndex(entry)} : new int[0];
        Arrays.sort(selected);
        switch (matcher.group(2)) {
            case "newentry":
                addRows(view, entry, 1);
                view.print("op " + operateKey + ": " + entry + " row " + (view.getModel().getEntryRowCount(entry) - 1) + " added");
                return;
            case "deleteentry":
                if (selected.length > 0) {
                    view.getModel().deleteEntryRows(entry, selected);
                    EntryProp prop = (EntryProp) view.getModel().getProperty(entry);
                    view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(prop, selected)));
                    grid.selectRows(new int[0]);
                }
                view.print("op " + operateKey + ": " + entry + " rows " + Arrays.toString(selected) + " deleted");
                return;
            default:
                boolean up = "moveentryup".equals(matcher.group(2));
                DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
                if (selected.length == 0 || (up ? selected[0] <= 0 : selected[selected.length - 1] >= rows.size() - 1)) {
                    view.print("op " + operateKey + ": " + entry + " rows not moved");
                    return;
                }
                int[] moved = new int[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    int index = up ? selected[i] : selected[selected.length - 1 - i];
                    int to = up ? index - 1 : index + 1;
                    rows.add(to, rows.remove(index));
                    moved[up ? i : selected.length - 1 - i] = to;
                }
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
                grid.selectRows(moved);
                view.print("op " + operateKey + ": " + entry + " rows " + Arrays.toString(selected) + " moved to " + Arrays.toString(moved));
        }
    }

    /**
     * insertdata_his, auditconfirmchange, confirmchange and saveafteraudit, the platform's history saves: the form's record
     * is stored as a new version (a new id, the same boid) that becomes the current one; the versions before it are no
     * longer current (an entity without boid is saved as it is). The form then holds the new version.
     */
    private static void insertHistory(FormView view, String operateKey, OperationResult result) {
        long id = persist(view.getModel().getDataEntity(true), operateKey);
        result.getSuccessPkIds().add(id);
        if (view.getModel().getDataEntityType().getProperty("boid") == null) {
            view.print("op " + operateKey + ": saved " + result.getSuccessPkIds());
            return;
        }
        view.getModel().load(id);
        view.print("op " + operateKey + ": saved [" + id + "], a version of " + view.getModel().getDataEntity().getLong("boid"));
    }

    /** The history model's saves: the record is stored as a new current version of its boid. */
    private static final List<String> HISTORY_SAVES = Arrays.asList("insertdata_his", "auditconfirmchange", "confirmchange", "saveafteraudit");

    /** Whether the operation stores its records: save, savedraft, submit, audit and the history model's saves. */
    public static boolean persists(String operateKey) {
        return statusOf(operateKey) != null || HISTORY_SAVES.contains(operateKey);
    }

    /**
     * Stores a record as the operation does: save and savedraft (status A where none is set), submit (B) and audit (C)
     * save it, a new record of a history model (one with boid) being its own first version, the current one; a history
     * save stores it as a new current version of its boid, the versions before it no longer current. Returns the id stored.
     */
    public static long persist(DynamicObject obj, String operateKey) {
        // as the platform's save stamps a record: its creator and time when new, its modifier and time on each save
        if (Store.toId(obj.getPkValue()) == 0L) {
            stamp(obj, "creator", "createtime");
        }
        stamp(obj, "modifier", "modifytime");
        if (HISTORY_SAVES.contains(operateKey) && obj.getDataEntityType().getProperty("boid") != null) {
            return saveVersion(obj);
        }
        if (statusOf(operateKey) != null) {
            setStatus(obj, statusOf(operateKey), operateKey.startsWith("save"));
        }
        if (Store.toId(obj.getPkValue()) == 0L && obj.getDataEntityType().getProperty("boid") != null) {
            // a new record, even a copy carrying its source's boid, is its own first version: Store.save makes it so
            obj.set("boid", 0L);
        }
        return Store.save(obj);
    }

    /** The current user (base data where the field is) and now, into the record's fields of that name that it has. */
    private static void stamp(DynamicObject obj, String user, String time) {
        IDataEntityProperty prop = obj.getDataEntityType().getProperty(user);
        long userId = RequestContext.get().getCurrUserId();
        if (prop != null) {
            obj.set(user, prop instanceof BasedataProp ? Store.reference((BasedataProp) prop, userId, 3, obj)
                : AbstractFormDataModel.convert(prop, userId, obj));
        }
        if (obj.getDataEntityType().getProperty(time) != null) {
            obj.set(time, new java.util.Date());
        }
    }

    /** The status an operation gives a record, or null for one that gives none. */
    private static String statusOf(String operateKey) {
        switch (operateKey) {
            case "save":
            case "saveandnew":
            case "savedraft":
                return "A";
            case "submit":
                return "B";
            case "audit":
                return "C";
            default:
                return null;
        }
    }

    /** A history record stored as a new version (a new id, the same boid) that becomes the current one; returns its id. */
    private static long saveVersion(DynamicObject obj) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = obj.getDataEntityType();
        long boid = obj.getLong("boid") != 0L ? obj.getLong("boid") : Store.toId(obj.getPkValue());
        if (type.getProperty("iscurrentversion") != null) {
            List<DynamicObject> versions = Store.find(type.getName(), new QFilter[] {new QFilter("boid", "=", boid)}, null);
            DynamicObject self = Store.load(type.getName(), obj.getPkValue());
            if (self != null) {
                versions.add(self);
            }
            for (DynamicObject version : versions) {
                version.set("iscurrentversion", AbstractFormDataModel.convert(type.getProperty("iscurrentversion"), false, version));
                Store.save(version);
            }
        }
        DynamicObject next = copyOf(obj, type, false);
        // boid 0 (a record never stored): Store.save makes the new version its own first one
        Store.markCurrentVersion(next, boid);
        return Store.save(next);
    }

    private static void setStatus(DynamicObject obj, String status, boolean onlyWhenEmpty) {
        for (String field : new String[] {"status", "billstatus"}) {
            if (obj.getDataEntityType().getProperty(field) != null && (!onlyWhenEmpty || obj.get(field) == null || "".equals(obj.get(field)))) {
                obj.set(field, status);
            }
        }
    }

    /** Records to copy into new bills, by the page id of the bill that opens with the copy. */
    private static final Map<String, DynamicObject> COPIES = new java.util.HashMap<>();

    /** copy: the bill opens as a new one holding the record's data (no id, number cleared, status as new). */
    private static void showCopy(FormView view, DynamicObject source) {
        if (source == null) {
            return;
        }
        String billFormId = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getFormId();
        BillShowParameter parameter = "base".equals(Metadata.form(billFormId).getString("kind")) ? new BaseShowParameter() : new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        COPIES.put(parameter.getPageId(), source);
        if (view instanceof ListView) {
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent((ListView) view, parameter);
            ((ListView) view).fireList(p -> p.beforeShowBill(event));
            if (event.isCancel()) {
                COPIES.remove(parameter.getPageId());
                return;
            }
        }
        view.showForm(parameter);
    }

    /** A copy of a record on a type: entry rows copied without their ids, the record without id and number. */
    private static DynamicObject copyOf(DynamicObject source, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, boolean main) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object value = e.getValue();
            if (p instanceof EntryProp && value instanceof DynamicObjectCollection) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copyOf(row, rowType, false));
                }
                copy.set(e.getKey(), rows);
            } else if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof DynamicObjectCollection) {
                copy.set(e.getKey(), AbstractFormDataModel.convert(p, ((DynamicObjectCollection) value).stream()
                    .map(row -> row.get("fbasedataid")).collect(Collectors.toList()), copy));
            } else if (p != null) {
                copy.set(e.getKey(), value);
            }
        }
        copy.set("id", 0L);
        if (main) {
            for (String field : new String[] {"number", "billno", "status", "billstatus"}) {
                if (type.getProperty(field) != null) {
                    copy.set(field, AbstractFormDataModel.newValue(type.getProperty(field), copy));
                }
            }
        }
        return copy;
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
        list.fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            list.showForm(parameter);
        }
    }

    // ---- show

    private static void show(String key) {
        FormView view = active();
        if (view instanceof ListView && key != null && view.getClientState().keySet().stream().anyMatch(k -> k.startsWith(key + "."))) {
            // a control of the list page (a label above the list, say): what the plugins had it show
            view.getClientState().entrySet().stream().filter(e -> e.getKey().startsWith(key + "."))
                .forEach(e -> view.print(e.getKey() + " = " + e.getValue()));
            return;
        }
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
        if (key != null && view.getModel().getDataEntityType().getProperty(key) == null && view.getModel().getProperty(key) instanceof EntryProp) {
            // a sub-entry: the rows of its parent entry's focused row
            DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
            view.print(key + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                view.print("  row " + i + ": " + format(rows.get(i)));
            }
            return;
        }
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties().values()) {
            if (key != null && !key.equals(prop.getName())) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                view.print(prop.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    // the row's cells are packaged for display: its operation columns, as the grid's listeners leave them
                    Control grid = view.getControls().get(prop.getName());
                    view.print("  row " + i + ": " + format(rows.get(i)) + (grid instanceof EntryGrid ? ((EntryGrid) grid).packageRow(i) : ""));
                    showSubEntries(view, rows.get(i), "    ");
                }
            } else if ((data.get(prop.getName()) != null && !"".equals(data.get(prop.getName()))) || key != null) {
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

    /** The sub-entries of an entry row, each row under it. */
    private static void showSubEntries(FormView view, DynamicObject row, String indent) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(prop.getName());
                view.print(indent + prop.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    view.print(indent + "  row " + i + ": " + format(rows.get(i)));
                    showSubEntries(view, rows.get(i), indent + "    ");
                }
            }
        }
    }

    /** A row's values: empty text and sub-entries (shown under the row) left out. */
    private static String format(DynamicObject row) {
        return row.getValues().entrySet().stream().filter(e -> e.getValue() != null && !"".equals(e.getValue()) && !"id".equals(e.getKey())
            && !(row.getDataEntityType().getProperty(e.getKey()) instanceof EntryProp))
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
        if (value instanceof java.math.BigDecimal) {
            // as a grid shows a number: 0.0000000000 is 0, not 0E-10
            return ((java.math.BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
