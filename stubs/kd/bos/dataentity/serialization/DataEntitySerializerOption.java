// Platform stand-in: options of the data entity serializer.
package kd.bos.dataentity.serialization;

/** Whether complex (nested) properties are written too. */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
