/*
 * Checks how an adjustment file's salary item is matched to a salary standard through
 * AdjApprovalApplicationService.batchMatchStdTable. The data come from running the data lines of
 * the edit script through the form host. store runs those lines, optionally rewritten, and match
 * asks the service about file 16 and one item on one date, then picks that item's result out of
 * the map keyed by file id and then by item id. One case drives the bill form itself and reads
 * which columns end up locked. Every case that matches must call store first, because match reads
 * only what a run has stored.
 */
package kd.swc.hcdm.business.adjapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Scripts;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;

/** The match of an adjustment file's salary item to its salary standard, on which adding persons to a bill rests. */
public class AdjApprovalStdMatchTest {

    /** Stores the data of scripts/adjapprbill/edit.script (file 16 on scheme 10, item 4, standard 9), changed by the edit. */
    private static void store(UnaryOperator<String> edit) {
        // Only lines starting with "data " are kept, so the script's form steps are not replayed;
        // the edit is applied to each kept line, and UnaryOperator.identity() keeps them as
        // written.
        List<String> data = Arrays.stream(Scripts.file("scripts/adjapprbill/edit.script"))
            .filter(l -> l.startsWith("data ")).map(edit).collect(Collectors.toList());
        // A run made of data lines alone stores the records without opening any form.
        Scripts.run(data.toArray(new String[0]));
    }

    /**
     * Builds one parameter for file 16 and unwraps the nested result map; an item the inner map
     * lacks gives null, while a missing file 16 makes the chained get throw a
     * NullPointerException.
     */
    private static SalaryStdMatchResultNew match(long itemId, String date) throws ParseException {
        MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
        param.setAdjFileId(16L);
        param.setStdItemId(itemId);
        // The date is parsed as yyyy-MM-dd in the default time zone, so it is midnight local time.
        param.setBsed(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        return DomainFactory.getInstance(AdjApprovalApplicationService.class)
            .batchMatchStdTable(Collections.singletonList(param)).get(16L).get(itemId);
    }

    @Test
    public void theSchemeInEffectGivesTheStandardAndItsFirstGradeAndRank() throws Exception {
        store(UnaryOperator.identity());
        SalaryStdMatchResultNew result = match(4L, "2026-01-01");
        // A matched standard gives its version 9 with grade 7 and rank 8 and leaves the not-found
        // type null.
        assertEquals(Long.valueOf(9L), result.getStdTableVid());
        assertEquals(Long.valueOf(7L), result.getGradeId());
        assertEquals(Long.valueOf(8L), result.getRankId());
        assertNull(result.getStdTableNotFoundType());
    }

    /** The row's standard typed by hand lacks its item (the standard lists item 99 only): the rank column is locked. */
    @Test
    public void anItemTheStandardLacksUsesNoRank() throws Exception {
        // the script up to its typed amount and its save
        List<String> lines = Arrays.stream(Scripts.file("scripts/adjapprbill/edit.script"))
            .filter(l -> !l.startsWith("set ") && !l.startsWith("op save") && !l.startsWith("op submit"))
            .map(l -> l.replace("{\"salaryitem\":4,\"itemidentity\":4", "{\"salaryitem\":99,\"itemidentity\":99"))
            .collect(Collectors.toList());
        // These steps follow the filtered script: they type the standard STD01 into row 0, set the
        // calculation type twice and then print the form.
        lines.addAll(Arrays.asList("set dy_salarystd STD01 0", "set dy_calctype 2 0", "set dy_calctype 3 0", "show"));
        // Several printed lines may list locked fields; reduce keeps the last, which is the state
        // after every setting, and get fails if no such line was printed.
        String shown = Scripts.run(lines.toArray(new String[0])).stream().filter(l -> l.contains("locked ["))
            .reduce((first, last) -> last).get();
        // The rank is locked but the grade is not, because item 99 is outside the standard and
        // leaves the row without a rank.
        assertTrue(shown, shown.contains("adjapprdetailentry[0].dy_rank"));
        assertFalse(shown, shown.contains("adjapprdetailentry[0].dy_grade"));
    }

    @Test
    public void noSchemeOnTheDateAnItemOutsideTheSchemeAndADisabledStandardAreEachNamed() throws Exception {
        store(UnaryOperator.identity());
        // A date before the scheme takes effect and an item outside the scheme each give their own
        // not-found type.
        assertEquals(StdTabNotFoundType.NOSTDSCM_INBSED, match(4L, "2023-06-01").getStdTableNotFoundType());
        assertEquals(StdTabNotFoundType.ITEM_NOTEXIST_INSCM, match(99L, "2026-01-01").getStdTableNotFoundType());
        // Only the record with number STD01 is stored again with enable set to 0; every other data
        // line is kept as it was.
        store(l -> l.contains("\"number\":\"STD01\"") ? l.replace("\"enable\":\"1\"", "\"enable\":\"0\"") : l);
        SalaryStdMatchResultNew disabled = match(4L, "2026-01-01");
        assertEquals(StdTabNotFoundType.STD_UNUSEABLE, disabled.getStdTableNotFoundType());
        // A disabled standard also yields no standard version id.
        assertNull(disabled.getStdTableVid());
    }
}
