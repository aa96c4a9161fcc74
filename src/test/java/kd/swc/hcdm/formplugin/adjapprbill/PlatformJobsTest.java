/*
 * Runs host scripts for adjustment bills and salary adjustment schemes and checks the lines they
 * print. Each test runs one script file and passes expected lines to assertPrinted. The
 * grid-selection test also searches backwards for the bill's last reopening, so that it can check
 * what is missing from the output after that point.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Adjustment bills and schemes on what the runner does as the platform: a request's own plugins, pkId, entry operations. */
public class PlatformJobsTest {
    @Test
    public void aSecondChangeOfTheSameAmountIsWorkedOutAgain() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/platform-requests.script"));
        // The expected pairs differ by the same 5000 (6800 to 1800, 7100 to 2100), so the second
        // change gives its own actual amount and does not keep the first one's.
        assertPrinted(out, "dy_amount=6800", "dy_actualamount=1800", "dy_amount=7100", "dy_actualamount=2100");
    }

    @Test
    public void theRebuiltGridKeepsTheSelectedRowsForCopyAndDelete() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/grid-selection.script"));
        // A copy or delete with nothing selected only gives the tip. With rows selected, a copy
        // brings the entry to 4 rows and a delete brings it back to 3, while the copied row of
        // file 22 stays.
        assertPrinted(out, "tip: 请选择要执行的数据。", "op donothing_copyentryrow done", "adjapprdetailentry: 4 rows",
            "dy_amount=0, dy_adjfile=22(F102)", "op donothing_deleteentryrow done", "tip: 请选择要执行的数据。", "adjapprdetailentry: 3 rows",
            "dy_amount=0, dy_adjfile=22(F102)", "dy_amount=3900, dy_adjfile=25(F103)");
        // Starts from the last printed line and walks back to the latest edit opening of the bill.
        // If no such line was printed, the index drops below zero and get throws, so the test
        // fails.
        int reopened = out.size() - 1;
        while (!out.get(reopened).contains("show form hcdm_adjapprbill (EDIT)")) {
            reopened--;
        }
        // Only output from the reopening onward is searched, so the name may appear earlier, while
        // its row still existed, without failing the test.
        assertNotPrinted(out.subList(reopened, out.size()), "Zhao Min");
    }

    @Test
    public void aPageChangeSavesTheAmountsTypedBeforeTheDraftSave() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/page-saves.script"));
        // The amount 4500 typed on the first page must survive the page change and still be in the
        // entry after the draft save.
        assertPrinted(out, "adjapprdetailentry page 1: 3 of 3 rows", "dy_amount=4500, dy_adjfile=16(F101)", "op savedraft: saved [18]",
            "totalamount = 1400", "adjapprdetailentry: 3 rows", "dy_amount=4500, dy_adjfile=16(F101)", "dy_amount=4100, dy_adjfile=25(F103)");
    }

    @Test
    public void theSchemeFindsBillsOnTheirWayAndMovesTheCardClicked() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/platform-scheme.script"));
        // A move with no card selected gives only the tip. After a card is selected, row 1 moves
        // to index 0 and takes seq 1.
        assertPrinted(out, "isadjdecision = false", "tip: 请选中一个卡片再进行操作。", "righttitle = People",
            "littlekentryentity rows [1] moved to [0]", "row 0: seq=1, positiontype=1, title=People",
            "\"messages\":[\"申请单单据编号：ADJ-077\"]", "op auditconfirmchange cancelled");
    }

    @Test
    public void aConfirmedChangeOfTheSchemeIsStored() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/platform-confirmchange.script"));
        // The first two confirm-change attempts are cancelled. The next ones store ids 2 and 3,
        // with the new name and business date.
        assertPrinted(out, "op auditconfirmchange cancelled", "name = Summer scheme 2026", "op auditconfirmchange cancelled",
            "op auditconfirmchange: saved [2]", "row 0: number=ASC8, name=Summer scheme 2026", "op auditconfirmchange: saved [3]",
            "bizdatadate = 2026-10-01");
    }
}
