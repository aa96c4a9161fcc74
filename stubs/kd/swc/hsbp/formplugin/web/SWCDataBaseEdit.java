// Outside module stand-in: the base of this module's data edit plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {
}
