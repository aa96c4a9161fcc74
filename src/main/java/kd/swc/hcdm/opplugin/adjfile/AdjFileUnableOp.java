/*
 * One class serves two operation keys: "unable" runs the expiry branch and any other key runs the
 * re-effect branch. The date is read from the option that matches the key. Each file is then
 * checked and changed in memory. Saving is all-or-nothing: if any error is in the result, no file
 * is saved. Success keys are added only after the save.
 */
package kd.swc.hcdm.opplugin.adjfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 档案失效（列表的 unable）与再次生效（列表的 donothing_effect）：列表在选项 var_bsled / var_bsed 中传入确认的日期。
 * 失效：所选档案到该日期为止（失效日期），日期已过的档案即被禁用；失效日期不能早于档案的生效日期。
 * 再次生效：所选档案从该日期起重新生效，失效日期恢复为 2999-12-31 并启用。
 */
public class AdjFileUnableOp extends AbstractOperationServicePlugIn {

    private static final String OP_UNABLE = "unable";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // An empty selection is reported before the date option is read.
        if (e.getDataEntities().length == 0) {
            this.addError(ResManager.loadKDString("请选择要执行的数据。", "AdjFileUnableOp_2", "swc-hcdm-opplugin"), null, 0);
            return;
        }
        // Any key other than "unable", not only donothing_effect, takes the re-effect branch.
        boolean isUnable = OP_UNABLE.equals(e.getOperationKey());
        Date date = this.getDate(isUnable ? "var_bsled" : "var_bsed");
        // The date is null when the option is missing or cannot be parsed.
        if (date == null) {
            this.addError(ResManager.loadKDString("请填写日期。", "AdjFileUnableOp_0", "swc-hcdm-opplugin"), null, 0);
            return;
        }
        // Today is truncated to the day, so the comparison at the enable step is by calendar day.
        Date today = SWCDateTimeUtils.getDayDate(new Date());
        List<DynamicObject> files = new ArrayList<>(e.getDataEntities().length);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject file = dataEntities[index];
            if (isUnable) {
                Date bsed = file.getDate("bsed");
                // `before` is strict, so an end date equal to the start date is allowed; an end
                // date one day earlier is rejected. A file with no start date skips this check.
                if (bsed != null && date.before(bsed)) {
                    this.addError(String.format(ResManager.loadKDString("档案%s：失效日期不能早于生效日期。", "AdjFileUnableOp_1",
                        "swc-hcdm-opplugin"), file.getString("number")), file.getPkValue(), index);
                    continue;
                }
                file.set("bsled", date);
                // A file is disabled only when its end date is strictly before today. An end date
                // of today or later keeps it enabled until that day passes.
                file.set("enable", date.before(today) ? "0" : "1");
            } else {
                file.set("bsed", date);
                // The end date is reset to the value from `getMaxBsled`, so a file that was
                // expired becomes open-ended again.
                file.set("bsled", SWCDateTimeUtils.getMaxBsled());
                file.set("enable", "1");
            }
            files.add(file);
        }
        // This checks every error in the result, not only those from the loop above. One rejected
        // file therefore stops the save for all of them.
        if (!this.getOperationResult().getAllErrorInfo().isEmpty()) {
            return;
        }
        // This guard only matters when the selection is non-empty but nothing was collected; the
        // early returns above cover the empty cases.
        if (!files.isEmpty()) {
            new SWCDataServiceHelper("hcdm_adjfileinfo").save(files.toArray(new DynamicObject[0]));
        }
        // Keys are added after the save returns, so a save that throws leaves no success keys.
        for (DynamicObject file : files) {
            this.getOperationResult().getSuccessPkIds().add(file.getPkValue());
        }
    }

    /**
     * Parses with the "yyyy-MM-dd" pattern. A `ParseException` is turned into null, which the
     * caller reports as a missing date.
     */
    private Date getDate(String variableName) {
        try {
            return SWCDateTimeUtils.parseDate(this.getOption().getVariableValue(variableName, null), "yyyy-MM-dd");
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * The error carries the given key and position; the selection-level errors pass a null key and
     * position 0.
     */
    private void addError(String message, Object pkValue, int index) {
        this.getOperationResult().getAllErrorInfo().add(new OperateInfo("", message, ErrorLevel.Error, pkValue, index));
    }
}
