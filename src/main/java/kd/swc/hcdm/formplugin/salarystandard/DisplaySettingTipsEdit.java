/*
 * Before data binding, this looks up the salary standard cached under the parent page's id. It
 * shows the panel flexpanelap22 only when the standard's type is BROADBAND and hides it for any
 * other type, then calls the inherited expand. If the cache holds no standard or the standard has
 * no type, the method returns early: the panel keeps its designed visibility and expand is not
 * called.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.formplugin.salarystandard.tips.HCDMSetTipsEdit;

/**
 * @Description: 薪酬标准表-展示设置-Tips页面
 */
public class DisplaySettingTipsEdit extends HCDMSetTipsEdit {
    private static final String AP_TIPS_CONTENT = "tipscontentap";

    private static final String LAB_VISIBLE = "labvisible";

    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The base class binding runs first, so the panel is adjusted after the inherited setup.
        super.beforeBindData(eventObject);
        initTipsPanel();
    }

    /**
     * 初始化Tips内容显示
     */
    private void initTipsPanel() {
        // 宽带类型才显示对应的面板
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (null == stdData) {
            return;
        }
        SalaryStandardBaseEntity stdBaseEntity = stdData.getStdBaseEntity();
        SalaryStandardTypeEnum typeEnum = stdBaseEntity.getType();
        if (null == typeEnum) {
            return;
        }
        boolean ifWebCate = typeEnum == SalaryStandardTypeEnum.BROADBAND;
        // Visibility is set in both directions, so a non-broadband type hides the panel on purpose
        // rather than leaving its default.
        this.getView().setVisible(ifWebCate, new String[]{"flexpanelap22"});
        this.expand();
    }
}
