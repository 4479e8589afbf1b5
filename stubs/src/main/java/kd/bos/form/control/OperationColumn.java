/*
 * Stand-in for the host platform: the column of an entry grid that holds the operations of each row.
 */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
