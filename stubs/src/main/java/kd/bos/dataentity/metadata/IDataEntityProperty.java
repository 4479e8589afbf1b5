/*
 * Stand-in for the host platform: what every entity property tells about itself.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The database column of the property; empty for a property that is not a column (an entry). */
    String getAlias();
}
