// Platform stand-in: the type of a data entity (an entity or an entry).
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {
    String getName();

    Map<String, IDataEntityProperty> getProperties();

    IDataEntityProperty getProperty(String name);
}
