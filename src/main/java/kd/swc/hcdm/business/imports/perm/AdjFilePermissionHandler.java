package kd.swc.hcdm.business.imports.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Permission filters of salary adjustment files (hcdm_adjfileinfo) for imports: the data rules of the user's view
 * permission, and the organisations the user holds unless it holds them all. Without any data rule no file passes.
 */
public class AdjFilePermissionHandler implements IPermissionHandler {

    private static final String APP_ID = "0VO5EV13=I9W";
    private static final String ADJ_FILE = "hcdm_adjfileinfo";
    private static final String PERM_VIEW = "47150e89000000ac";

    @Override
    public QFilter[] getPermissionFilter() {
        // Every filter returned is added to the lookup, so each one narrows the result further.
        List<QFilter> filters = new ArrayList<>(4);
        List<QFilter> dataRuleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID, ADJ_FILE, PERM_VIEW);
        // Only null counts as having no data rule. An empty list adds no filter and leaves only
        // the organisation check below.
        if (dataRuleFilters != null) {
            filters.addAll(dataRuleFilters);
        } else {
            // No data rule means no right at all: a filter that matches nothing.
            filters.add(new QFilter("1", QCP.not_equals, 1));
        }
        // With permission for all organisations no organisation filter is added. Otherwise only
        // files whose org the user holds can pass.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", APP_ID, ADJ_FILE, PERM_VIEW);
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", QCP.in, permOrgs.getHasPermOrgs()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
