/*
 * Stand-in for the host platform: one column of a list control: the property path it shows and its caption.
 */
package kd.bos.entity.datamodel;

public class ListField {
    private final String fieldName;
    private final String caption;

    public ListField(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }
}
