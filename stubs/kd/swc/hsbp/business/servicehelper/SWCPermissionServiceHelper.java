// Outside module stand-in: permission checks of the signed-in user, on the platform's permission stand-in.
// With one organisation the user holds every organisation and country, and no data rule narrows base data.
package kd.swc.hsbp.business.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.BaseDataServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SWCPermissionServiceHelper {
    public static boolean isSuperUser() {
        return PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
    }

    public static boolean hasPermByPermItemNum(Long userId, String appId, String entityNum, String permItemNum) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemNum);
    }

    public static boolean hasPerm(String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }

    public static QFilter getBaseDataFilter(String entityNum, Long orgId) {
        return new BaseDataServiceImpl().getBaseDataFilter(entityNum, orgId);
    }

    public static QFilter getBaseDataFilter(String entityNum, List<Long> orgIds, boolean includeOwn) {
        return new BaseDataServiceImpl().getBaseDataFilter(entityNum, orgIds.isEmpty() ? null : orgIds.get(0));
    }

    /** The data rule on a base-data property; none is set, so null. */
    public static QFilter getDataRuleForBdProp(String appId, String entityNum, String propKey) {
        return null;
    }

    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityNum, String propKey) {
        return null;
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNum, String permItemId) {
        boolean all = hasPerm(appId, entityNum, permItemId);
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return all;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return all ? Collections.singletonList(RequestContext.get().getOrgId()) : Collections.emptyList();
            }

            @Override
            public String toString() {
                return all ? "all orgs" : "no org";
            }
        };
    }

    /** The countries the user may see; null means all of them. */
    public static Set<Long> getCountrySetByPermItem(String appId, String entityNum, String permItemId) {
        return hasPerm(appId, entityNum, permItemId) ? null : Collections.emptySet();
    }
}
