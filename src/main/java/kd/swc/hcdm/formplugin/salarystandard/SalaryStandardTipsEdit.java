/*
 * Feeds the inherited HCDMSetTipsEdit logic an empty, immutable tips list, so this form
 * contributes no tips info.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.Collections;
import java.util.List;

import kd.swc.hcdm.formplugin.salarystandard.tips.HCDMSetTipsEdit;
import kd.swc.hsbp.business.tips.TipsInfo;

public class SalaryStandardTipsEdit extends HCDMSetTipsEdit {

    @Override
    protected List<TipsInfo> getAllTipsInfo() {
        return Collections.emptyList();
    }

}
