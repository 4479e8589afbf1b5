/*
 * Stand-in for the host platform: the button a person answered a confirmation with.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
