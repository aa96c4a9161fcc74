package kd.swc.hcdm.business.candidatesetsalaryappl.refresh;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity.RefreshResult;

/**
 * Messages of refreshing an application's person information from the onboarding information.
 */
public class CandSetSalApplyRefreshHelper {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private CandSetSalApplyRefreshHelper() {
    }

    /**
     * The message of a refresh result: why it failed, that nothing changed, or which fields will change.
     */
    public static String getMsgFromRefreshResult(RefreshResult result) {
        // Checked in this order: no result at all, a failed check with its own reason, success
        // without change, then the list of changed fields.
        if (result == null) {
            return ResManager.loadKDString("刷新定薪信息失败。", "CandSetSalApplyRefreshHelper_0", SWC_HCDM_BUSINESS);
        }
        if (!result.isSuccess()) {
            return result.getErrorMsg();
        }
        if (!result.isChange()) {
            return ResManager.loadKDString("入职信息没有变化，无需更新定薪信息。", "CandSetSalApplyRefreshHelper_1",
                SWC_HCDM_BUSINESS);
        }
        return String.format(ResManager.loadKDString("入职信息有变化，更新字段为：%s。", "CandSetSalApplyRefreshHelper_2",
            SWC_HCDM_BUSINESS), result.getChangedMsg());
    }
}
