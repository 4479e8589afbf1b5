/*
 * Stand-in for the host platform: the value a multi-language text field ("mtext" in the entity
 * metadata) holds; stored in the database as its text.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }
}
