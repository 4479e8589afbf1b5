/*
 * List plugin that adds nothing to the inherited AbstractListPlugin behavior.
 */
package kd.fi.cas.formplugin.workbench;

import kd.bos.list.plugin.AbstractListPlugin;

public class PassivePayWorkbenchPlugin extends AbstractListPlugin {
}
