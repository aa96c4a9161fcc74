/*
 * Runs script files for salary standard schemes and checks what the runner prints when acting as
 * the platform: locked cells, F7 filters, copy, and the history save.
 */
package kd.swc.hcdm.formplugin.stdscm;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Salary standard schemes on what the runner does as the platform: cell locks, F7 lookups, copy, history saves. */
public class PlatformJobsTest {
    @Test
    public void aTableChosenUnlocksItsRowTheLookupSetsTheCoefficientTableAndACopyNeedsARowAndSavesAsANewCurrentScheme()
        throws IOException {
        // Row 1 has no standard table, so its three match columns start locked. Once a table is
        // chosen, no cell stays locked.
        List<String> out = run(file("scripts/stdscm/platform-scheme.script"));
        assertPrinted(out, "locked [entryentity[1].ismatchgraderank, entryentity[1].matchstrategy, entryentity[1].excesscontrol]",
            "row 1: seq=2, salstructurent=4(S05), standarditem=3(BONUS), salarystandard=5(STD05)", "locked []",
            "f7 coefficienttab filters [id is not null] -> [CT05]", "show form list of hcdm_coefficienttab (lookup)", "coefficienttab = 6(CT05)");
        // A copy from the list with no row selected is refused. A copy opens as a new bill with id
        // 0 and is saved as 9. Because the persist step clears boid on a new record, 9 becomes its
        // own boid and the current version.
        assertPrinted(out, "op copy refused: 请选择要执行的数据。", "show form hcdm_stdscm (ADDNEW)", "id = 0", "name = Shop scheme",
            "entryentity: 2 rows", "op save: saved [9]", "boid = 9", "iscurrentversion = true");
    }

    @Test
    public void theHistorySaveStoresANewCurrentVersion() throws IOException {
        // The change confirm is shown twice, once before a close and once after reopening.
        // insertdata_his stores the record as a new id, 6, under boid 5.
        List<String> out = run(file("scripts/stdscm/platform-history.script"));
        assertPrinted(out, "confirm (OKCancel): 系统校验出", "closed", "confirm (OKCancel): 系统校验出", "op insertdata_his: saved [6], a version of 5",
            "id = 6", "boid = 5", "1 rows");
    }

    @Test
    public void theSchemeOpenedFromAFileTicksTheFilesCurrentStandardsAndAClickOnTheClearedFieldOpensNothing() throws IOException {
        // Opened from a file, the scheme ticks salaryadjfilematch only on the row holding the
        // file's table (4). The field is cleared after the scheme closes, and a click on an empty
        // base-data field opens nothing.
        List<String> out = run(file("scripts/stdscm/scheme-from-file.script"));
        assertPrinted(out, "show form hcdm_stdscm (VIEW) {\"stdTableId\":[4],\"sourceSign\":\"hcdm_adjsalaryfileview_stdscmhis\"} pkId=7",
            "salarystandard=4(W1), salaryadjfilematch=1", "salarystandard=5(W2)", "[hcdm_stdscm] closed", "stdscm = null");
        assertNotPrinted(out, "salarystandard=5(W2), salaryadjfilematch");
    }
}
