// Outside module stand-in: reads the columns of an entry grid for import templates and exports.
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

/**
 * Reads the columns of an entry grid for import templates and exports: the fields of the entry's rows in the
 * view's model (dynamic fields included), in order, with their captions and whether the view shows them. A column is
 * a map with "key", "caption" and "visible".
 */
public class SWCExportEntryHelper {
    /** The system fields of an entry row, which no template or export carries: ids, order, the row's source entry id. */
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(java.util.Arrays.asList("id", "seq", "pkid", "adjperentryid"));

    /** The columns of the entry in the view, in order. */
    public static List<Map<String, Object>> readRuntimeEntryColumn(IFormView view, String entryKey) {
        List<Map<String, Object>> columns = new ArrayList<>();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        if (rows == null || rows.getDynamicObjectType() == null) {
            return columns;
        }
        Set<String> hidden = view instanceof FormView ? ((FormView) view).getHidden() : new HashSet<>();
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp || SYSTEM_FIELDS.contains(property.getName())) {
                continue;
            }
            Map<String, Object> column = new HashMap<>();
            column.put("key", property.getName());
            column.put("caption", caption(property));
            column.put("visible", !hidden.contains(property.getName()));
            columns.add(column);
        }
        return columns;
    }

    /** The columns of the entry in the view as containers, hidden columns left out. */
    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        List<Map<String, Object>> columns = readRuntimeEntryColumn(view, entryKey);
        return new EntryColumnWrapper(entryKey, getEntryColumnContainers(columns, getIgnoreColumn(columns)));
    }

    /** The keys of the columns the view hides. */
    public static Set<String> getIgnoreColumn(List<Map<String, Object>> columns) {
        Set<String> ignore = new HashSet<>();
        for (Map<String, Object> column : columns) {
            if (Boolean.FALSE.equals(column.get("visible"))) {
                ignore.add((String) column.get("key"));
            }
        }
        return ignore;
    }

    /**
     * The names of the properties that no import fills: the system fields (id, seq, the source entry id) and, with ignoreEntries, the
     * properties that are entries themselves.
     */
    public static Set<String> getIgnoreColumnByFeatures(Collection<IDataEntityProperty> properties, boolean ignoreEntries) {
        Set<String> ignore = new HashSet<>();
        for (IDataEntityProperty property : properties) {
            if (SYSTEM_FIELDS.contains(property.getName()) || ignoreEntries && property instanceof EntryProp) {
                ignore.add(property.getName());
            }
        }
        return ignore;
    }

    /** The columns, but those ignored, as containers. */
    public static List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns, Set<String> ignoreSet) {
        List<EntryColumnContainer> containers = new ArrayList<>();
        for (Map<String, Object> column : columns) {
            String key = (String) column.get("key");
            if (ignoreSet != null && ignoreSet.contains(key)) {
                continue;
            }
            EntryColumnContainer container = new EntryColumnContainer();
            container.setKey(key);
            container.setHeader(new LocaleString((String) column.get("caption")));
            container.setVisible(!Boolean.FALSE.equals(column.get("visible")));
            containers.add(container);
        }
        return containers;
    }

    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignoreSet) {
        if (ignoreSet != null && !ignoreSet.isEmpty()) {
            containers.removeIf(container -> ignoreSet.contains(container.getKey()));
        }
    }

    /** The caption rows that the columns take in a template: one, the columns being flat; none for no columns. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        return containers == null || containers.isEmpty() ? 0 : 1;
    }

    /** Each column's key with its caption, in column order. */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer container : containers) {
            String caption = container.getHeader() == null ? container.getKey() : container.getHeader().getLocaleValue();
            captions.put(container.getKey(), new KeyValue(container.getKey(), caption));
        }
        return captions;
    }

    private static String caption(IDataEntityProperty property) {
        LocaleString name = property.getDisplayName();
        return name == null || name.getLocaleValue() == null ? property.getName() : name.getLocaleValue();
    }
}
