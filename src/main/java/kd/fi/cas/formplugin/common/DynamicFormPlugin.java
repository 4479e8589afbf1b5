package kd.fi.cas.formplugin.common;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the cash-management dynamic form plug-ins.
 */
public class DynamicFormPlugin extends AbstractFormPlugin {
}
