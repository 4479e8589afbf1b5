/*
 * Stand-in for the host platform: the base of bill form plug-ins; a bill copied from another one fires afterCopyData instead of afterCreateNewData.
 */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterCopyData(EventObject e) {
    }
}
