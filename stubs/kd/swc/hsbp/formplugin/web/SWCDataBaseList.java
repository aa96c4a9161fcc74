// Outside module stand-in: the base of this module's data list plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The base of this module's data list plugins: the platform's list plugin.
 */
public class SWCDataBaseList extends AbstractListPlugin {
}
