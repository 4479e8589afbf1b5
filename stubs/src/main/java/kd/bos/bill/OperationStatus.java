/*
 * Stand-in for the host platform: the status a form is opened in: adding a new record, editing or only viewing one.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
