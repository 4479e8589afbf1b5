/*
 * Class with no fields or methods, so it holds no state.
 */
package kd.fi.cas.formplugin.workbench;

public class PayWorkbenchDataCenter {
}
