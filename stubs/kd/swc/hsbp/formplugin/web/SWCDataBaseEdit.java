// Outside module stand-in: the base of this module's data edit plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

/**
 * The base of this module's data edit plugins: the platform's base-data plugin.
 */
public class SWCDataBaseEdit extends AbstractBasePlugIn {
}
