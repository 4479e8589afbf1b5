/*
 * A form plugin whose initialize, afterCreateNewData and click overrides all have empty bodies, so
 * it adds no behavior of its own.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmBeInfoPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {
    }
}
