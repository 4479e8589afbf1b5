/*
 * Form plugin with no behavior beyond what AbstractFormPlugin supplies.
 */
package kd.fi.cas.formplugin.workbench;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HandSelectBillPlugin extends AbstractFormPlugin {
}
