/*
 * Subclasses the list plugin base without adding or overriding any behaviour.
 */
package kd.fi.cas.formplugin.journal;

import kd.bos.list.plugin.AbstractListPlugin;

public class VoucherNotBookListPlugin extends AbstractListPlugin {
}
