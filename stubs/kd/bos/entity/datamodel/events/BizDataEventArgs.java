// Platform stand-in: the creation of a form's new data; a plugin may hand its own data object.
package kd.bos.entity.datamodel.events;

/** The data object a plugin builds for a new form, or null for the platform's default. */
public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
