// Outside module stand-in: the base of edit plugins of versioned base data.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

/**
 * The base of edit plugins of versioned base data: the platform's base-data plugin.
 */
public class SWCHisBaseDataSummaryEdit extends AbstractBasePlugIn {
}
