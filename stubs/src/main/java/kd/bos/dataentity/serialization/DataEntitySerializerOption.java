/*
 * Stand-in for the host platform: how DataEntitySerializer writes data entities.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    /** Whether a referenced (basedata) record is written with its fields; otherwise only its id. */
    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
