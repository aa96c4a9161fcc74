/*
 * Adds nothing to AbstractBasePlugIn, so the form keeps its default behaviour.
 */
package kd.swc.hcdm.formplugin.stdscm;

import kd.bos.base.AbstractBasePlugIn;

public class StdScmHisBaseDataEdit extends AbstractBasePlugIn {
}
