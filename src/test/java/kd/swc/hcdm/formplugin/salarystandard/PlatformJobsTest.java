/*
 * Runs the scripts under scripts/salarystandard-contrast through the host and checks the platform
 * side of a standard's contrast views: the F7 lookup and what it writes back into a contrast cell,
 * OK/Cancel confirmations, and the salary count chart. Each test is one script run followed by
 * assertPrinted over its output, with no extra steps of its own.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import static org.junit.Assert.assertEquals;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** A standard's contrast views and graph on what the runner does as the platform: the F7 lookup and its return, OK boxes, charts. */
public class PlatformJobsTest {
    @Test
    public void theLookupOfAContrastCellSetsTheLevelChosen() throws IOException {
        List<String> out = run(file("scripts/salarystandard-contrast/platform-f7.script"));
        // The cell first holds 6(L1); choosing row 1 of the job level lookup, id 7, writes [7(L2)]
        // back into the same contrast row.
        assertPrinted(out, "dgdf_2_mulbasedatafield_5=[6(L1)]", "show form list of hbjm_joblevelhr (lookup)", "row 1: number=L2",
            "selected [7]", "dgff_rowindex=0, dgff_grade_rank=G1Min~G1Max, dgff_lookup=查看详情, dgdf_2_mulbasedatafield_5=[7(L2)]");
    }

    @Test
    public void aLookupClosedWithoutAChoiceKeepsTheCellAndAChoiceReplacesIt() {
        List<String> out = run(file("scripts/salarystandard-contrast/lookup-close-empty.script"));
        // Closing the lookup without a choice leaves [6(WLD)] in place, and a later choice of 8
        // replaces it with [8(INS)].
        assertPrinted(out, "[hbjm_jobhr list] closed", "dgdf_2_mulbasedatafield_5=[6(WLD)]", "dgdf_2_mulbasedatafield_5=[7(FIT)]",
            "selected [8]", "dgdf_2_mulbasedatafield_5=[6(WLD)]", "dgdf_2_mulbasedatafield_5=[8(INS)]");
    }

    @Test
    public void aSecondLookupOfAContrastColumnReachesThePluginAgain() throws IOException {
        List<String> out = run(file("scripts/salarystandard-contrast/f7-again.script"));
        // The first lookup of column 7 is cancelled with an order error; the later one is filtered
        // by the job family id 8 chosen in column 5.
        assertPrinted(out, "error: 请按顺序从第一列开始填写对照属性。", "f7 dgdf_2_mulbasedatafield_7 cancelled",
            "f7 dgdf_2_mulbasedatafield_7 filters [jobfamily.id in (8)] -> [COUNSEL, PARALEGAL]",
            "dgdf_2_mulbasedatafield_5=[8(LEG)], dgdf_2_mulbasedatafield_7=[11(PARALEGAL)]");
    }

    @Test
    public void okExportsTheCurrentPageAndCancelNothing() throws IOException {
        List<String> out = run(file("scripts/salarystandard-contrast/platform-answer-ok.script"));
        assertPrinted(out, "confirm (OKCancel): 将导出4行数据", "confirm (OKCancel): 将导出4行数据", "[hsbp_exportprogress] success: 4 rows exported");
        // The confirmation is printed twice but the progress form opens once, so only one of the
        // two answers started an export.
        assertEquals(1, out.stream().filter(line -> line.contains("show form hsbp_exportprogress")).count());
    }

    @Test
    public void theGraphOfASalaryCountStandardIsDrawn() throws IOException {
        List<String> out = run(file("scripts/salarystandard-contrast/platform-chart.script"));
        assertPrinted(out, "show form hcdm_salarycountchar", "project_type = 3", "customchartap.refresh(replace) = {xAxis=[{name=薪等");
    }
}
