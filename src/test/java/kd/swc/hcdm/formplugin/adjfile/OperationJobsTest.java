/*
 * Runs host scripts against the adjustment file forms and checks the printed output of each one;
 * for the delete it also checks the stored records. Each test runs one script file through run,
 * and assertPrinted looks for the expected lines in the output. The first test then reads Store
 * after the run, so what a script leaves in the store is part of what is checked.
 */
package kd.swc.hcdm.formplugin.adjfile;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import host.Store;

/** The adjustment files' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    @Test
    public void deletePopUpDeletesTheSelectedRecords() throws IOException {
        // The script first triggers the delete with nothing selected, which only shows a tip, and
        // then confirms a delete of two selected records.
        List<String> out = run(file("scripts/adjfile/op-delete-records.script"));
        assertPrinted(out, "tip: 请选择要执行的数据。", "删除选中的2条记录后将无法恢复", "op donothing_del done", "0 rows");
        // Deleted records stay in the store: record 104 is kept with datastatus -2, while record
        // 101, which was not selected, still reads 1.
        assertEquals("-2", Store.load("hcdm_salaryadjrecord", 104L).getString("datastatus"));
        assertEquals("1", Store.load("hcdm_salaryadjrecord", 101L).getString("datastatus"));
    }

    @Test
    public void sideBarDeletesTheSelectedVersions() throws IOException {
        List<String> out = run(file("scripts/adjfile/op-delete-versions.script"));
        assertPrinted(out, "op donothing_delete failed: 请选择要执行的数据。", "op donothing_delete done", "1 rows", "3 rows");
    }

    @Test
    public void unableEndsTheFilesOnTheDateButNotBeforeTheirStartAndEffectStartsThemAgainFromTheDate() throws IOException {
        // The first unable fails because the end date falls before file F002's start; a later
        // unable succeeds and stores bsled 2025-06-30 with enable 0.
        List<String> out = run(file("scripts/adjfile/op-unable-effect.script"));
        assertPrinted(out, "op unable failed: 档案F002：失效日期不能早于生效日期。", "op unable done", "bsled = 2025-06-30", "enable = 0");
        // file 5 (F002), as its form shows it after the end
        assertPrinted(out, "op unable done", "number = F002", "enable = 0", "op donothing_effect");
        // Effect from 2026-01-01 opens the file again: its start moves to that date, its end
        // returns to 2999-12-31 and enable goes back to 1.
        assertPrinted(out, "op donothing_effect done", "bsed = 2026-01-01", "bsled = 2999-12-31", "enable = 1");
    }

    @Test
    public void abandonAbandonsTheFilesOnce() throws IOException {
        // After the first abandon, files F001 and F002 both have status E; running abandon again
        // on them is refused.
        List<String> out = run(file("scripts/adjfile/op-abandon.script"));
        assertPrinted(out, "op abandon done", "row 0: number=F001, person.name=Alice, org=HQ, country=null, stdscm=null, status=E",
            "row 1: number=F002, person.name=Bob, org=HQ, country=null, stdscm=null, status=E", "op abandon failed: 请选择未废弃的档案。");
    }

    @Test
    public void theAssignmentLookupJoinsEachAssignmentsPositionRelation() throws IOException {
        List<String> out = run(file("scripts/adjfile/f7-depemp.script"));
        // Before a pay location is chosen the lookup only shows a tip. After that it filters on
        // isprimary '1', and once person 5 is set it filters on '0', which returns only A-MIA-PT.
        assertPrinted(out, "tip: 请先选择薪酬管理属地。", "f7 depempmodify filters [hrpi_empposorgrel.isprimary = '1'] -> [A-MIA, A-OMAR, A-LENA]",
            "person = 5(P2)", "f7 depempmodify filters [hrpi_empposorgrel.isprimary = '0'] -> [A-MIA-PT]");
    }

    @Test
    public void recordsWithoutADataSourceAndOnesARevisionAddsAreListed() throws IOException {
        List<String> out = run(file("scripts/adjfile/record-datasource.script"));
        // Row 0 has no number and no data source and is still listed. A row missing its item fails
        // to save with an error on row 1, and after the save the first row carries amount 320 from
        // 2025-01-01.
        assertPrinted(out, "row 0: number=null, standarditem=Meal allowance, amount=300", "row 1: number=CAND-201",
            "show form hcdm_singlecandsetsalappl (VIEW)", "error: 第1行：请填写定调薪项目。", "op donothing_save done",
            "row 0: number=, standarditem=Meal allowance, amount=320, bsed=2025-01-01");
    }
}
