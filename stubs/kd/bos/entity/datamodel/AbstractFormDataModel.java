// Platform stand-in: the data model of an open form: holds its data object, converts values by field kind,
// keeps entry rows and the focused row, and fires the property-changed events to the form's plugins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.BaseDataServiceImpl;
import kd.bos.service.IBaseDataService;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initLevel = 0;
    private boolean dataChanged = false;

    private Consumer<PropertyChangedArgs> beforeChangeListener = args -> {
    };

    /** Who hears of a typed value before the model takes it (the form's beforePropertyChanged). */
    public void setBeforeChangeListener(Consumer<PropertyChangedArgs> listener) {
        this.beforeChangeListener = listener;
    }

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, and the same object, entry rows included,
     * comes back either way. On the platform, entry rows can be paged, and passing true asks for
     * all of them.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type && entity.getValue().getProperty(name) != null) {
                return entity.getKey();
            }
        }
        return null;
    }

    /** The entry a field belongs to; with a row index the entry's field is meant where the header has one of that name. */
    public String entryOf(String name, int row) {
        if (row >= 0) {
            for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
                if (entity.getValue() != type && entity.getValue().getProperty(name) != null) {
                    return entity.getKey();
                }
            }
        }
        return entryOf(name);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return property(name, entryOf(name));
    }

    private IDataEntityProperty property(String name, String entry) {
        return entry == null ? type.getProperty(name) : type.getAllEntities().get(entry).getProperty(name);
    }

    private DynamicObject holder(String name, int row) {
        String entry = entryOf(name, row);
        if (entry == null) {
            return dataEntity;
        }
        if (row < 0) {
            row = getEntryCurrentRowIndex(entry);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject holder = holder(name, row);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name, row);
        int rowIndex = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject holder = entry == null ? dataEntity : holder(name, rowIndex);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row + " for field " + name);
        }
        IDataEntityProperty prop = property(name, entry);
        Object newValue = convert(prop, value, holder);
        Object oldValue = holder.get(name);
        if (initLevel == 0 && prop != null && !sameValue(oldValue, newValue)) {
            beforeChangeListener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, holder, oldValue, newValue)}));
        }
        holder.set(name, newValue);
        dataChanged = true;
        if (initLevel == 0 && prop != null && !sameValue(oldValue, newValue)) {
            changeListener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, holder, oldValue, newValue)}));
        }
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        if (dataEntity == this.dataEntity) {
            setValue(property.getName(), value, -1);
            return;
        }
        String entry = entryOf(property.getName(), 0);
        int row = entry == null ? -1 : getEntryEntity(entry).indexOf(dataEntity);
        if (row < 0) {
            dataEntity.set(property.getName(), convert(property, value, dataEntity));
        } else {
            setValue(property.getName(), value, row);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        Object ka = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object kb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (ka instanceof BigDecimal && kb instanceof BigDecimal) {
            return ((BigDecimal) ka).compareTo((BigDecimal) kb) == 0;
        }
        return !(ka instanceof Collection) && Objects.equals(ka, kb);
    }

    /** The value a field holds for what is set: typed by the field's kind; base data found by id or number. */
    public static Object convert(IDataEntityProperty prop, Object value, DynamicObject owner) {
        String kind = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getKind() : null;
        if ("mulbasedata".equals(kind) && value == null) {
            value = new Object[0];
        }
        if ("boolean".equals(kind) && value == null) {
            // A check box holds no null: cleared, it is off.
            return Boolean.FALSE;
        }
        if (kind == null || value == null) {
            return value;
        }
        if (prop instanceof BasedataProp) {
            String base = ((BasedataProp) prop).getBaseEntityId();
            if ("mulbasedata".equals(kind)) {
                Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value.toString().split(","));
                Object[] ids = items.stream().map(item -> item instanceof DynamicObject ? item : baseId(base, item)).toArray();
                return Store.reference((BasedataProp) prop, Arrays.asList(ids), 3, owner);
            }
            if (value instanceof DynamicObject) {
                return value;
            }
            Object id = baseId(base, value);
            return id == null ? null : Store.reference((BasedataProp) prop, id, 3, owner);
        }
        String text = value.toString().trim();
        switch (kind == null ? "" : kind) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : (text.isEmpty() ? 0 : Integer.valueOf(text));
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : (text.isEmpty() ? 0L : Long.valueOf(text));
            case "decimal":
                return value instanceof BigDecimal ? value : (text.isEmpty() ? null : new BigDecimal(text));
            case "boolean":
                return value instanceof Boolean ? value : ("1".equals(text) || "true".equalsIgnoreCase(text));
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                try {
                    return text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + text);
                }
            case "text":
            case "combo":
                return value instanceof String ? value : text;
            default:
                return value;
        }
    }

    /** The id of a base-data record given by id or by number; 0 and empty mean none. */
    private static Object baseId(String base, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        if (text.matches("-?\\d+") && (Store.exists(base, text) || !host.Metadata.hasEntity(base))) {
            return Long.valueOf(text);
        }
        if (host.Metadata.hasEntity(base)) {
            List<DynamicObject> found = Store.find(base, new QFilter[] {new QFilter("number", "=", text)}, null);
            if (!found.isEmpty()) {
                return found.get(0).getPkValue();
            }
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        throw new IllegalArgumentException("no " + base + " with id or number " + text);
    }

    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int row) {
        setValue(name, id, row);
    }

    @Override
    public void setItemValueByNumber(String name, String number) {
        setValue(name, number);
    }

    @Override
    public void setItemValueByNumber(String name, String number, int row) {
        setValue(name, number, row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    /** What a new record's text, numeric and check-box fields hold before anything is typed. */
    private static final java.util.Map<String, Object> NEW_DATA_DEFAULTS = new java.util.HashMap<>();

    static {
        NEW_DATA_DEFAULTS.put("integer", 0);
        NEW_DATA_DEFAULTS.put("long", 0L);
        NEW_DATA_DEFAULTS.put("decimal", BigDecimal.ZERO);
        NEW_DATA_DEFAULTS.put("boolean", Boolean.FALSE);
        NEW_DATA_DEFAULTS.put("text", "");
        NEW_DATA_DEFAULTS.put("combo", "");
    }

    /**
     * The value a field of a new record or row starts with (a new DynamicObject holds these): its metadata default, else
     * the kind's (null for others); an entry empty, a multi-select field no rows, a primary key 0 until saved.
     */
    public static Object newValue(IDataEntityProperty p, DynamicObject owner) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), owner);
        } else if (p instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty) p).getKind())) {
            return convert(p, new Object[0], owner);
        } else if ("id".equals(p.getName())) {
            return p instanceof DynamicProperty && "long".equals(((DynamicProperty) p).getKind()) ? 0L : null;
        }
        if (p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).getDefValue() != null) {
            return convert(p, ((kd.bos.entity.property.FieldProp) p).getDefValue(), owner);
        }
        return p instanceof DynamicProperty ? NEW_DATA_DEFAULTS.get(((DynamicProperty) p).getKind()) : null;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    /** A new record: the one a plugin built in its createNewData event, else the default one. */
    public void createNewData(Object pluginData) {
        createNewData();
        if (pluginData instanceof DynamicObject) {
            dataEntity = (DynamicObject) pluginData;
        }
    }

    @Override
    public void load(Object pkId) {
        DynamicObject loaded = Store.load(type.getName(), pkId);
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pkId);
        }
        dataEntity = loaded.getDataEntityType() == type ? loaded : retype(loaded, type);
        dataChanged = false;
    }

    /** A stored record on the form's own entity type (one that a plugin gave more fields), values and entry rows kept. */
    private static DynamicObject retype(DynamicObject loaded, DynamicObjectType target) {
        DynamicObject copy = new DynamicObject(target);
        for (Map.Entry<String, Object> e : loaded.getValues().entrySet()) {
            IDataEntityProperty p = target.getProperty(e.getKey());
            if (p instanceof EntryProp && e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    rows.add(retype(row, rowType));
                }
                copy.set(e.getKey(), rows);
            } else if (p != null) {
                copy.set(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IBaseDataService.class) {
            return (T) new BaseDataServiceImpl();
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /**
     * This is an empty body in this stub, because the stub keeps no page cache. On the platform,
     * updateCache writes the model's current state into the form's cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The rows of an entry; a sub-entry's are those of the focused row of its parent entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject holder = entryHolder(entryKey);
        return holder == null ? new DynamicObjectCollection(type.getAllEntities().get(entryKey), null)
            : holder.getDynamicObjectCollection(entryKey);
    }

    /** The entry whose rows hold a sub-entry, or null for an entry of the header. */
    private String parentEntry(String entryKey) {
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type && entity.getValue().getProperty(entryKey) instanceof EntryProp) {
                return entity.getKey();
            }
        }
        return null;
    }

    /** The object that holds an entry's rows: the header, or the focused row of the parent entry (null if none). */
    private DynamicObject entryHolder(String entryKey) {
        String parent = parentEntry(entryKey);
        return parent == null ? dataEntity : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
    }

    /** The rows of an entry (the platform's older name of getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && dataEntity.getDynamicObjectCollection(p.getName()) == rows) {
                return;
            }
        }
        String entryKey = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName();
        if (entryKey != null && type.getProperty(entryKey) instanceof EntryProp) {
            dataEntity.set(entryKey, rows);
        }
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType refType, Object[] ids) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject record = Store.load(refType.getName(), id);
            if (record != null) {
                found.put(id, record);
            }
        }
        return found;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntityType rowType = type.getAllEntities().get(entryKey);
        if (rows.getDynamicObjectType() == null) {
            rows.setDynamicObjectType(rowType);
        }
        DynamicObject row = rows.addNew();
        for (IDataEntityProperty p : rowType.getProperties().values()) {
            if (!row.getValues().containsKey(p.getName())) {
                row.set(p.getName(), newValue(p, row));
            }
        }
        row.set("seq", rows.size());
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        newRow(entryKey);
        int index = getEntryRowCount(entryKey) - 1;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < values.getCount(); i++) {
            indexes[i] = createNewEntryRow(entryKey);
            for (String field : values.getFields()) {
                setValue(field, values.getValue(field, i), indexes[i]);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), entry.size() - 1));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        // The entry gets a new empty collection; rows a plugin still holds can come back through updateEntryCache.
        DynamicObjectCollection old = getEntryEntity(entryKey);
        DynamicObject holder = entryHolder(entryKey);
        if (holder != null) {
            holder.set(entryKey, new DynamicObjectCollection(old.getDynamicObjectType(), holder));
        }
        setEntryCurrentRowIndex(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        Integer old = currentRows.put(entryKey, row);
        if (old == null || old != row) {
            // another parent row is focused: its sub-entries show that row's rows, from their first
            type.getAllEntities().keySet().stream().filter(sub -> entryKey.equals(parentEntry(sub))).forEach(currentRows::remove);
        }
    }
}
