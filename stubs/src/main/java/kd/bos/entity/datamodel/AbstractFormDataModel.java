/*
 * Stand-in for the host platform: the base of the data models of forms and bills.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
