// Outside module stand-in: gives the filters that limit the base data an import column may refer to.
package kd.swc.hsbp.business.imports.perm;

import kd.bos.orm.query.QFilter;

/**
 * Gives the filters that limit the base data an import column may refer to.
 */
@FunctionalInterface
public interface IPermissionHandler {
    QFilter[] getCustomQFilters();
}
