package kd.swc.hcdm.business.imports.perm;

import kd.bos.orm.query.QFilter;

/**
 * Supplies the permission filters that an import adds when it looks up the base data of one column, so only records
 * the user may use are matched.
 */
@FunctionalInterface
public interface IPermissionHandler {

    /**
     * The filters to add to the base data lookup.
     */
    QFilter[] getPermissionFilter();
}
