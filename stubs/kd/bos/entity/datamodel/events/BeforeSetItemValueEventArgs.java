// Platform stand-in: a base-data value about to be set from a pasted or copied text; plugins narrow the records it may match.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/** The field, the row it is set on, and the filters a matching record must meet. */
public class BeforeSetItemValueEventArgs {
    private final IDataEntityProperty property;
    private final DynamicObject dataEntity;
    private List<QFilter> qFilters = new ArrayList<>();

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, DynamicObject dataEntity) {
        this.property = property;
        this.dataEntity = dataEntity;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
