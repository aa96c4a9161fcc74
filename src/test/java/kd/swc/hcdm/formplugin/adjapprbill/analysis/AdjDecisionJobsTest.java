/*
 * Drives the salary decision configuration form together with its two embedded axis pages, the
 * nine-grid preview they feed, and a scheme's nine-grid entry, all through host scripts. Most
 * tests start from runConfig: the data lines of the example script, then the opening of stored
 * configuration 7, then the test's own commands. Commands prefixed with the axis form's id act on
 * an axis page, and a "#1" suffix picks the second page. The static helper data is also used by
 * the other analysis test classes to load their fixtures.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The decision configuration with its two axis pages, and the nine-grid preview they give, run as the host runs them. */
public class AdjDecisionJobsTest {

    /** The data lines of the example script: two categories, two items with their values, a configuration and its axes. */
    static String[] data(String script) {
        // Reads the script as UTF-8 and keeps only its "data " lines, so its own open and op
        // commands are dropped and each test supplies its own.
        try {
            return Files.readAllLines(Paths.get("scripts/analysis/" + script), StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith("data ")).toArray(String[]::new);
        } catch (IOException e) {
            // Rethrown unchecked so that callers can use this in static field initializers, where
            // a checked IOException is not allowed.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> runConfig(String... lines) {
        // The data lines come first, so configuration 7 and its axis items exist before the open
        // command loads it.
        return run(with(data("decisioncfg.script"), with(new String[] {"open hcdm_adjdecisioncfg {\"pkId\":7}"}, lines)));
    }

    @Test
    public void theButtonOfARowsDisplayValueOpensTheLookupOfTheItemsValuesNotUsedInAnotherRow() {
        List<String> out = runConfig("in hcdm_axisdataconfig set value null 2", "in hcdm_axisdataconfig click displayvalue 2",
            "select billlistap 0", "close", "in hcdm_axisdataconfig show entryentity");
        // The value lookup leaves out 100000004 and 100000005, the values rows 0 and 1 already
        // hold, so only C is offered, and choosing it fills both value and displayvalue of row 2.
        assertPrinted(out, "f7 value filters [bizitemid = 6, id not in (100000004,100000005)] -> [C]",
            "row 2: seq=3, index=2, name=Low, value=[100000006(C)], displayvalue=C");
    }

    @Test
    public void configurationOpensItsAxisPagesAndSavesThemWithIt() {
        List<String> out = runConfig("in hcdm_axisdataconfig show", "in hcdm_axisdataconfig set value B 0",
            "in hcdm_axisdataconfig set value A 1", "op save", "in hcdm_axisdataconfig show entryentity");
        // Each axis page opens in edit mode with its own axis_id (1 and 2) and pkId (8 and 9).
        // Saving the configuration first runs the check operation on both pages, then refreshes
        // them with the swapped values B and A.
        assertPrinted(out, "show form hcdm_axisdataconfig (EDIT) {\"axis_id\":1,\"createOrgId\":\"1\"} pkId=8",
            "show form hcdm_axisdataconfig (EDIT) {\"axis_id\":2,\"createOrgId\":\"1\"} pkId=9",
            "bizitem = 6(LEVEL)", "row 0: seq=1, index=0, name=High, value=[100000004(A)], displayvalue=A, bizitemcategoryent=Potential",
            "[hcdm_axisdataconfig] op donothing_checkdata done", "[hcdm_axisdataconfig] op donothing_checkdata done",
            "[hcdm_adjdecisioncfg] op save: saved [7]", "[hcdm_axisdataconfig] op refresh done",
            "row 0: seq=1, index=0, name=High, value=[100000005(B)], displayvalue=B", "row 1: seq=2, index=1, name=Middle, value=[100000004(A)], displayvalue=A");
    }

    @Test
    public void newConfigurationStartsWithThreeIntervalsAndSavesBothAxesUnderItsOwnId() {
        // A new configuration: the first save happens with only the first axis page filled. The
        // second axis page is filled through "#1" before the second save.
        List<String> out = run(with(data("decisioncfg.script"), "open hcdm_adjdecisioncfg {\"status\":\"ADDNEW\"}",
            "set number DC02", "set createorg ORG1", "set country CN", "in hcdm_axisdataconfig set bizitem LEVEL",
            "in hcdm_axisdataconfig set value A 0", "in hcdm_axisdataconfig set value B 1", "in hcdm_axisdataconfig set value C 2",
            "op save", "in hcdm_axisdataconfig#1 set bizitem SCORE", "in hcdm_axisdataconfig#1 set value 100000001 0",
            "in hcdm_axisdataconfig#1 set value 100000002 1", "in hcdm_axisdataconfig#1 set value 100000003 2", "op save", "in hcdm_axisdataconfig show"));
        // The first save is refused because an axis is empty. The second stores configuration 11,
        // and both pages then reopen under new ids 17 and 18 with createOrgId set from the chosen
        // organisation.
        assertPrinted(out, "show form hcdm_axisdataconfig (ADDNEW) {\"axis_id\":1,\"createOrgId\":\"0\"}",
            "error: X轴配置不能为空！", "op save cancelled", "op save: saved [11]",
            "show form hcdm_axisdataconfig (ADDNEW) {\"axis_id\":1,\"createOrgId\":\"1\"} pkId=17",
            "show form hcdm_axisdataconfig (ADDNEW) {\"axis_id\":2,\"createOrgId\":\"1\"} pkId=18",
            "adjsalauxdcsncfg = 11(DC02)", "bizitemcategory = 4(POT)", "row 0: seq=1, index=0, name=高, value=[100000004(A)], displayvalue=A");
    }

    @Test
    public void axisSelectionsKeepToTheCategoryAndToValuesNotYetUsed() {
        List<String> out = runConfig("in hcdm_axisdataconfig f7 bizitem", "close", "in hcdm_axisdataconfig set value null 2",
            "in hcdm_axisdataconfig f7 value 2");
        // Items are limited to the configuration's country (or none) and to the page's category 4.
        // Values are limited to the chosen item and exclude those already used by other rows.
        assertPrinted(out, "f7 bizitem filters [(country = 2 OR country is null), bizitemcategory.id = 4, id is not null] -> [LEVEL]",
            "f7 value filters [bizitemid = 6, id not in (100000004,100000005)] -> [C]");
    }

    @Test
    public void anotherCategoryClearsTheItemAndAnIntervalWithoutValuesStopsTheSave() {
        List<String> out = runConfig("in hcdm_axisdataconfig set bizitemcategory PERF", "in hcdm_axisdataconfig show", "op save");
        // Switching the category clears the item, so the interval rows have no values. The page
        // check fails and the configuration save is cancelled, which the two negative assertions
        // below confirm.
        assertPrinted(out, "bizitemcategory = 3(PERF)", "row 0: seq=1, index=0, name=High, bizitemcategoryent=Performance",
            "op donothing_checkdata cancelled: 不能为空！", "[hcdm_adjdecisioncfg] error: Y轴配置不能为空！", "op save cancelled");
        assertNotPrinted(out, "bizitem = 6(LEVEL)");
        assertNotPrinted(out, "saved [7]");
    }

    @Test
    public void anotherCountryAsksThenClearsTheAxesItems() {
        List<String> out = runConfig("set country SG", "answer ok", "in hcdm_axisdataconfig show bizitem");
        // Confirming clears the item on both axis pages, one clear operation per page.
        assertPrinted(out, "confirm (OKCancel): 修改国家/地区后，以下与原国家/地区相关的数据将被清空，是否继续？ | 坐标轴设置：X轴业务项目、Y轴业务项目下所有数据。",
            "op donothing_clear_biz_item done", "op donothing_clear_biz_item done", "bizitem = null");
        // On cancel the country stays CN and the axis item stays LEVEL.
        out = runConfig("set country SG", "answer cancel", "show country", "in hcdm_axisdataconfig show bizitem");
        assertPrinted(out, "country = 2(CN)", "bizitem = 6(LEVEL)");
    }

    @Test
    public void previewNamesTheNineGridByTheAxesAsThePagesHoldThem() {
        List<String> out = runConfig("in hcdm_axisdataconfig set bizitemcategory PERF", "op donothing_preview",
            "show xaixsname", "show yaxisname", "show bizname02", "show bizname20", "show labelap62");
        // The preview names each cell from the interval names of the two axes joined with the
        // category, for example High + Performance and Low + Performance giving
        // "HighPerformance-LowPerformance" for cell 02, and the reverse for cell 20.
        assertPrinted(out, "show form hcdm_adjninegrid (ADDNEW) {\"yaxisPageId\":\"page3\",\"xaxisPageId\":\"page2\",\"source\":\"adjdecisionconfig\"}",
            "xaixsname.setText = Performance", "yaxisname.setText = Performance",
            "bizname02.setText = HighPerformance-LowPerformance", "bizname20.setText = LowPerformance-HighPerformance",
            "labelap62.setText = High");
    }

    @Test
    public void schemeAddsDecisionConfigurationsToItsNineGridEntry() {
        List<String> out = run(file("scripts/analysis/scheme-decisions.script"));
        // Adding a row before a country is chosen is refused. Once the country is set, each added
        // row carries its configuration's two axis type ids. Deleting one row leaves a single row
        // before the two saves.
        assertPrinted(out, "error: 请先填写国家/地区。", "op newentry cancelled", "op newentry: ninegrid row 0 added",
            "row 0: seq=1, adjdecisioncfg=5(DC01), xtypeid=3, ytypeid=4", "row 1: seq=2, adjdecisioncfg=6(DC02), xtypeid=4, ytypeid=3",
            "littlekentryentity: 1 rows", "ninegrid rows [1] deleted", "ninegrid: 1 rows", "op save: saved [11]",
            "op save: saved [12]");
    }
}
