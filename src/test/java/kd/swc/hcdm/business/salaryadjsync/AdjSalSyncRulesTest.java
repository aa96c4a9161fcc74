/*
 * Checks rules of the salary adjustment sync: which property data types a field can map to,
 * rounding amounts to a currency's precision, and the message when a batch's source bill is
 * missing. Data types and sync batches are stored by running data lines through the form host
 * before the helpers read them.
 */
package kd.swc.hcdm.business.salaryadjsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import host.Scripts;

/** Rules of the salary data sync's business code: property data types of fields, currency rounding, source bills. */
public class AdjSalSyncRulesTest {

    @Test
    public void aFieldGoesToPropertiesOfTheDataTypesItsValueFits() {
        // The four data types take ids 1 to 4 in this order, which the expected lists rely on.
        Scripts.run("data hsbs_datatype {\"number\":\"amount\"}", "data hsbs_datatype {\"number\":\"number\"}",
            "data hsbs_datatype {\"number\":\"text\"}", "data hsbs_datatype {\"number\":\"date\"}");
        // Amounts and coefficients fit amount, number and text; a date fits text and date; a
        // reason fits text only.
        assertEquals(Arrays.asList(1L, 2L, 3L), SalaryAdjFieldFactory.dataTypesOf("g", "finalAmount"));
        assertEquals(Arrays.asList(1L, 2L, 3L), SalaryAdjFieldFactory.dataTypesOf("g", "coefficient"));
        assertEquals(Arrays.asList(3L, 4L), SalaryAdjFieldFactory.dataTypesOf("g", "bsed"));
        assertEquals(Arrays.asList(3L), SalaryAdjFieldFactory.dataTypesOf("g", "salaryadjrsn"));
    }

    @Test
    public void amountsAreRoundedHalfUpToTheCurrencysPrecision() {
        // Half up: 8000.455 at precision 2 gives 8000.46 and 8000.4 at precision 0 gives 8000;
        // null stays null.
        assertEquals(new BigDecimal("8000.46"), AdjSalarySynHelper.formatByCurrency(2, new BigDecimal("8000.455")));
        assertEquals(new BigDecimal("8000"), AdjSalarySynHelper.formatByCurrency(0, new BigDecimal("8000.4")));
        assertEquals(null, AdjSalarySynHelper.formatByCurrency(2, null));
    }

    @Test
    public void aBatchWithoutItsSourceBillIsRefused() {
        // Both batches point at business id 9, where no bill is stored; their data sources 1 and 2
        // lead to different messages.
        Scripts.run("data hcdm_adjsalsyn {\"batchnumber\":\"B1\",\"datasource\":\"1\",\"bussinessid\":9}",
            "data hcdm_adjsalsyn {\"batchnumber\":\"B2\",\"datasource\":\"2\",\"bussinessid\":9}");
        // Batch ids 1 and 2 follow the order of the data lines.
        assertEquals("来源单据不存在。", AdjSalarySynHelper.hasBillPerm(1L).getMsg());
        assertFalse(AdjSalarySynHelper.hasBillPerm(2L).isSuccess());
        assertEquals("来源单据不存在或已被删除。", AdjSalarySynHelper.hasBillPerm(2L).getMsg());
    }
}
