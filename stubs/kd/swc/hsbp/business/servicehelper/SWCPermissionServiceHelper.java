// Outside module stand-in: permission checks of the signed-in user, on the platform's permission stand-in.
// With one organisation the user holds every organisation and country, and no data rule narrows base data.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.BaseDataServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Permission checks of the signed-in user, on the platform's permission stand-in: a function permission is held
 * unless revoked; the organisations, countries and other base data a permission item opens are all of them (null
 * sets) while the item is held and none (empty sets) once it is revoked; no data rule narrows anything.
 */
public class SWCPermissionServiceHelper {
    /** The permission item "view". */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static boolean isSuperUser() {
        return PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
    }

    public static boolean hasPermByPermItemNum(Long userId, String appId, String entityNum, String permItemNum) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemNum);
    }

    public static boolean hasPerm(String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }

    public static boolean hasPerm(long userId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, null, entityNum, permItemId);
    }

    public static boolean hasPerm(long userId, String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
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

    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityNum, String propKey, String permItemId) {
        return null;
    }

    /** The data rules of a permission item; none is set, so an empty list. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNum, String permItemId) {
        return new ArrayList<>();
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

    /** The organisations of a permission item in the HR organisation view. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNum, String permItemId) {
        return getPermOrgs("28", appId, entityNum, permItemId);
    }

    /** The organisations where the user may view the entity. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNum) {
        return getPermOrgs(appId, entityNum, VIEW_PERM_ITEM);
    }

    /** The countries the user may see; null means all of them. */
    public static Set<Long> getCountrySetByPermItem(String appId, String entityNum, String permItemId) {
        return allOrNone(appId, entityNum, permItemId);
    }

    /** The administrative organisations the user may pick in a property; null means all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNum, String permItemId, String propKey) {
        return allOrNone(appId, entityNum, permItemId);
    }

    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNum, String permItemId, String propKey) {
        return hasPerm(userId, appId, entityNum, permItemId) ? null : Collections.emptySet();
    }

    /** The employee groups the user may see; null means all of them. */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNum, String permItemId) {
        return allOrNone(appId, entityNum, permItemId);
    }

    /** The salary standard schemes the user may see; null means all of them. */
    public static Set<Long> getStdScmSetByPermItem(String appId, String entityNum, String permItemId) {
        return allOrNone(appId, entityNum, permItemId);
    }

    /** The salary structures the user may see; null means all of them. */
    public static Set<Long> getSalayStructureSetByPermItem(String appId, String entityNum, String permItemId) {
        return allOrNone(appId, entityNum, permItemId);
    }

    /** The payroll conditions the user may see; null means all of them. */
    public static Set<Long> getPayrollCdmSetByPermItem(String appId, String entityNum, String permItemId) {
        return allOrNone(appId, entityNum, permItemId);
    }

    private static Set<Long> allOrNone(String appId, String entityNum, String permItemId) {
        return hasPerm(appId, entityNum, permItemId) ? null : Collections.emptySet();
    }

    /** The employee groups an application uses, from the HR basic service. */
    @SuppressWarnings("unchecked")
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[] {appNumber});
    }

    /** The message for an operation the user may not run. */
    public static String getNoPermTips(String opName) {
        return String.format(ResManager.loadKDString("无“%s”的操作权限，请联系管理员。", "SWCPermissionServiceHelper_0", "swc-hsbp-business"), opName);
    }

    /**
     * Checks that the user still may view the page's entity (a permission may be revoked while the page is open).
     *
     * @param showTip whether to tell the user when not
     * @return true when the user may not, and the action must stop
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showTip) {
        String message = cancelledRight(view);
        if (message != null && showTip) {
            view.showErrorNotification(message);
        }
        return message != null;
    }

    /** As {@link #checkCancelDataAndFunctionRight}, throwing the message when the user may not. */
    public static void checkCancelDataAndFunctionRightWithException(IFormView view, boolean showTip) {
        String message = cancelledRight(view);
        if (message != null) {
            throw new KDBizException(message);
        }
    }

    private static String cancelledRight(IFormView view) {
        if (view == null) {
            return null;
        }
        String entity = view.getEntityId() == null ? view.getFormId() : view.getEntityId();
        if (hasPerm(view.getFormShowParameter().getAppId(), entity, VIEW_PERM_ITEM)) {
            return null;
        }
        return getNoPermTips(ResManager.loadKDString("查看", "SWCPermissionServiceHelper_1", "swc-hsbp-business"));
    }
}
