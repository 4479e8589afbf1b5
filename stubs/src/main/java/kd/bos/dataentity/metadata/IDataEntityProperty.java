/*
 * Stand-in for the host platform: what every entity property tells about itself.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
