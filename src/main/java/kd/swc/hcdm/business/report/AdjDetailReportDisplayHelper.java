package kd.swc.hcdm.business.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hcdm.business.validator.IValidator;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.report.AdjFileReportEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of the query conditions of the adjustment reports, as a validator tree: an organisation and a display
 * scheme must be chosen, both dates must be given, and the start date may not be after the end date (checked only
 * once both dates are there).
 */
public class AdjDetailReportDisplayHelper {

    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /** Text forms a date condition may come in: date and time, date, or the default text of a date. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private AdjDetailReportDisplayHelper() {
    }

    /**
     * The checks of the report query conditions in the context.
     */
    public static ValidatorTree getAdjFileRptQueryValidatorTree(ValidateContext<AdjFileReportEntity> validateContext) {
        ValidatorTree tree = new ValidatorTree();
        tree.add((ValidateContext<AdjFileReportEntity> context) -> mustInput(context.getData().getOrg(),
            ResManager.loadKDString("请选择薪酬管理组织。", "AdjDetailReportDisplayHelper_0", SWC_HCDM_BUSINESS)));
        tree.add((ValidateContext<AdjFileReportEntity> context) -> mustInput(context.getData().getScheme(),
            ResManager.loadKDString("请选择显示方案。", "AdjDetailReportDisplayHelper_1", SWC_HCDM_BUSINESS)));
        // Kept as a chain of start date, then end date, then range, so the range check sits under
        // both presence checks.
        ValidatorTree.Node startDate = tree.add((ValidateContext<AdjFileReportEntity> context) -> mustInput(
            context.getData().getStartDate(),
            ResManager.loadKDString("请选择开始日期。", "AdjDetailReportDisplayHelper_2", SWC_HCDM_BUSINESS)));
        ValidatorTree.Node endDate = startDate.addChild((ValidateContext<AdjFileReportEntity> context) -> mustInput(
            context.getData().getEndDate(),
            ResManager.loadKDString("请选择结束日期。", "AdjDetailReportDisplayHelper_3", SWC_HCDM_BUSINESS)));
        endDate.addChild((IValidator<AdjFileReportEntity>) AdjDetailReportDisplayHelper::checkDateRange);
        return tree;
    }

    /**
     * Always returns an error-level result. It carries the message only when the value is null,
     * empty or whitespace.
     */
    private static ValidateResult mustInput(String value, String msg) {
        ValidateResult result = new ValidateResult(ErrorLevel.Error);
        if (StringUtils.isBlank(value)) {
            result.addErrorMsg(msg);
        }
        return result;
    }

    private static ValidateResult checkDateRange(ValidateContext<AdjFileReportEntity> context) {
        ValidateResult result = new ValidateResult(ErrorLevel.Error);
        Date start = parseDate(context.getData().getStartDate());
        Date end = parseDate(context.getData().getEndDate());
        // Equal dates pass. A date that fits none of the forms skips the check instead of failing
        // it.
        if (start != null && end != null && start.after(end)) {
            result.addErrorMsg(ResManager.loadKDString("开始日期不能晚于结束日期。", "AdjDetailReportDisplayHelper_4",
                SWC_HCDM_BUSINESS));
        }
        return result;
    }

    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter per attempt because SimpleDateFormat is not thread-safe.
                // Locale.ENGLISH lets the named form parse whatever the server locale is.
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Null when no form fits; the caller then skips the range check.
        return null;
    }
}
