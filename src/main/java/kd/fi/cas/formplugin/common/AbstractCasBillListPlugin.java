package kd.fi.cas.formplugin.common;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the module's bill list plug-ins.
 */
public class AbstractCasBillListPlugin extends AbstractListPlugin {
}
