/*
 * Runs the validator tree for the adjustment report's query conditions over an AdjFileReportEntity
 * and checks the error messages, in the order the tree reports them.
 */
package kd.swc.hcdm.business.report;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.common.entity.report.AdjFileReportEntity;

/** The checks of the adjustment report's query conditions. */
public class AdjDetailReportDisplayHelperTest {

    /**
     * Builds a context from the scheme, organisation and dates, validates it, and flattens the
     * error lists of every failed result; an empty list means every check passed.
     */
    private static List<String> errors(String scheme, String org, String start, String end) {
        ValidateContext<AdjFileReportEntity> context = new ValidateContext<>(new AdjFileReportEntity(scheme, org, start, end, null));
        ValidatorAdapter.build(context, AdjDetailReportDisplayHelper.getAdjFileRptQueryValidatorTree(context)).validate();
        return context.getResults().stream().filter(r -> !r.isSuccess()).map(ValidateResult::getErrorList)
            .flatMap(List::stream).collect(Collectors.toList());
    }

    @Test
    public void organisationSchemeAndBothDatesAreNeeded() {
        // Null and empty strings both count as missing: the empty org and the null scheme are both
        // reported, and a given end date is not.
        assertEquals("[请选择薪酬管理组织。, 请选择显示方案。, 请选择开始日期。]", errors(null, "", null, "2024-12-31").toString());
        assertEquals("[请选择结束日期。]", errors("3", "1", "2024-01-01", null).toString());
    }

    @Test
    public void startMayNotBeAfterEnd() {
        // A start that carries a time is still compared with a plain end date, and equal dates
        // pass.
        assertEquals("[开始日期不能晚于结束日期。]", errors("3", "1", "2024-12-31 00:00:00", "2024-01-01").toString());
        assertEquals("[]", errors("3", "1", "2024-01-01", "2024-01-01").toString());
    }
}
