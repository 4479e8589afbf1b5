/*
 * Overrides afterCreateNewData, registerListener, click and tabSelected with empty bodies that
 * skip super, so DynamicFormPlugin's handling of these events never runs and no listeners get
 * registered.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;

public class FreeChoiceEdit extends DynamicFormPlugin implements TabSelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
	}

}
