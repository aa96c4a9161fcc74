// Outside module stand-in: the base of edit plugins of versioned base data.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCHisBaseDataSummaryEdit extends AbstractBasePlugIn {
}
