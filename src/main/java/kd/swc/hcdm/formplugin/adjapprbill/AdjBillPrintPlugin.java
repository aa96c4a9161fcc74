package kd.swc.hcdm.formplugin.adjapprbill;

import kd.bos.print.core.plugin.AbstractPrintPlugin;

/**
 * 调薪单打印插件
 *
 */
public class AdjBillPrintPlugin extends AbstractPrintPlugin {
}
