/*
 * Stand-in for the host platform: the metadata of a basedata entity (records picked by number and
 * name, such as organisations, currencies or bank accounts).
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
