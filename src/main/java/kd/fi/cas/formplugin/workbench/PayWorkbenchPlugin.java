package kd.fi.cas.formplugin.workbench;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 *  付款工作台列表插件
 */
public class PayWorkbenchPlugin extends AbstractListPlugin {
}
