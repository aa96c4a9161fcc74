/*
 * Salary standard history list plugin, adding nothing to AbstractListPlugin.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import kd.bos.list.plugin.AbstractListPlugin;

public class SalaryStandardHisList extends AbstractListPlugin {
}
