// Platform stand-in: the properties of a data entity type, in order and by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A list of properties that can also be read by name, like a map (get, containsKey, keySet, values). */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    /** Adds a property, or replaces the one of the same name. */
    public IDataEntityProperty put(String name, IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(name, property);
        if (old != null) {
            set(indexOf(old), property);
        } else {
            super.add(property);
        }
        return old;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        put(property.getName(), property);
        return true;
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public Set<String> keySet() {
        return byName.keySet();
    }

    public Collection<IDataEntityProperty> values() {
        return byName.values();
    }

    /** Fills the holder with the named property; false when there is none. */
    public boolean tryGetValue(String name, RefObject<IDataEntityProperty> property) {
        IDataEntityProperty found = byName.get(name);
        if (property != null) {
            property.setValue(found);
        }
        return found != null;
    }
}
