/*
 * Stand-in for the host platform: opens a basedata form, new or on a saved record.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
