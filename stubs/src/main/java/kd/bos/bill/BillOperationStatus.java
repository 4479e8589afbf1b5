/*
 * Stand-in for the host platform: the status a bill form is opened in from a list.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
