/*
 * Drives salary standards through host scripts: the list, the design page's tab pages and dialogs,
 * the amount grid, grid import and export, display settings, the view form and the history list.
 * BASE seeds a country, a currency and two items. STANDARD adds a stored standard, and design
 * opens it on its second tab page, where steps prefixed with GRID reach the grid form. Tests that
 * revoke a permission rely on the @After hook to restore every permission afterwards.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;

/** Salary standards: list, tab pages, amount grid, import, display settings and views, run as the host runs them. */
public class SalaryStandardJobsTest {
    /**
     * Load order fixes the ids used below: CN is 1, CNY 2, BASE 3 (areatype "2") and POST 4
     * (areatype "1").
     */
    private static final String[] BASE = {
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\",\"amtprecision\":2}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":1,\"areatype\":\"2\",\"biztype\":\"1\","
            + "\"status\":\"C\",\"enable\":\"1\"}",
        "data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":1,\"areatype\":\"1\",\"biztype\":\"1\","
            + "\"status\":\"C\",\"enable\":\"1\"}"};

    /** A stored standard (id 5): two items and their sum, two grades, one rank, one amount. */
    private static final String STANDARD = "data hcdm_salarystandard {\"number\":\"STD01\",\"name\":\"Base table\",\"type\":\"1\","
        + "\"calcmethod\":\"1\",\"country\":1,\"currency\":2,\"status\":\"A\",\"enable\":\"1\",\"isusesalaryrank\":false,"
        + "\"isusesalarycount\":false,\"salarygradecount\":2,\"salaryrankcount\":1,\"salarystditem\":["
        + "{\"salaryitem\":3,\"itemidentity\":3,\"itemlabel\":\"STANDARD\",\"itemindex\":1},"
        + "{\"salaryitem\":4,\"itemidentity\":4,\"itemlabel\":\"STANDARD\",\"itemindex\":2},"
        + "{\"itemidentity\":-1,\"itemlabel\":\"SUMMARY\",\"itemindex\":3}],"
        + "\"salarygrade\":[{\"gradeidentity\":1,\"gradename\":\"G1\",\"gradeindex\":1},{\"gradeidentity\":2,\"gradename\":\"G2\",\"gradeindex\":2}],"
        + "\"salaryrank\":[{\"rankidentity\":1,\"rankname\":\"R1\",\"rankindex\":1,\"ranklabel\":\"STANDARD\"}],"
        + "\"salarystddata_a\":[{\"dataitem\":3,\"datagrade\":1,\"datarank\":1,\"datamin\":5000}]}";

    /**
     * The trailing space lets a step be appended directly; the prefix routes that step to the grid
     * form instead of the active page.
     */
    private static final String GRID = "in hcdm_salarystdgridview ";

    private static String[] script(String... lines) {
        return with(BASE, lines);
    }

    /** The stored standard opened on its design page, with its settings page and amount grid. */
    private static String[] design(String... lines) {
        // The standard must be loaded before the open refers to pkId 5, and the switch to
        // secondpage must come before the caller's steps, which may address the grid.
        return with(with(BASE, STANDARD, "open hcdm_salarystandard {\"pkId\":5}", "tab tabap secondpage"), lines);
    }

    /**
     * Runs after every test, so a revoke made in a failing test does not carry over.
     */
    @After
    public void restorePermissions() {
        PermissionServiceHelper.restoreAll();
    }

    @Test
    public void listShowsTheStandardsRefusesNewOnesWithoutLicenceAndOpensTheCompare() {
        // design() then close stores standard 5 and leaves it. On the list, new is refused on
        // licence, compare opens a view for row 0 and the number link opens the record. In lookup
        // mode the number column has no link.
        List<String> out = run(with(design(), "close", "open bos_list {\"billFormId\":\"hcdm_salarystandard\"}", "show", "op new",
            "select billlistap 0", "op donothing_standardcompare", "close", "click number 0", "close",
            "open bos_list {\"billFormId\":\"hcdm_salarystandard\",\"lookUp\":true}", "show"));
        assertPrinted(out, "columns [number(link), name", "row 0: number=STD01, name=Base table", "operations=[donothing_standardcompare]",
            "error: 定调薪档案人数（0）已达到许可数量（0），请联系管理员。", "op new cancelled",
            "show form hcdm_salarystandard (VIEW) {\"contrast_view_flag\":\"true\",\"tempPageStatusView\":\"1\"} pkId=5",
            "show form hcdm_salarystandard (VIEW) {} pkId=5", "columns [number, name");
    }

    @Test
    public void frequencyFiltersFollowTheCountriesTheUserMaySee() {
        // With that permission item revoked, the list's lookup sees no countries, so its filter
        // becomes country in () and admits only areatype 1 frequencies.
        PermissionServiceHelper.revoke("hcdm_salarystandard", "47150e89000000ac");
        List<String> out = run(script("data hsbs_calfrequency {\"number\":\"M\",\"name\":\"Monthly\",\"areatype\":\"1\"}",
            "open bos_list {\"billFormId\":\"hcdm_salarystandard\"}", "f7 frequency.name", "open hcdm_salarystandard",
            "f7 frequency", "set country CN", "f7 frequency"));
        // On the form the lookup is cancelled until a country is set; after CN (id 1) it admits
        // areatype 2 frequencies of that country plus every areatype 1 frequency.
        assertPrinted(out, "f7 frequency filters [(country in () OR areatype = '1')] -> [M]", "tip: 请填写基本信息中的“国家/地区”。",
            "f7 frequency cancelled", "f7 frequency filters [(country.id = 1 AND areatype = '2' OR areatype = '1')] -> [M]");
    }

    @Test
    public void standardIsDesignedOverItsTabPagesAndConfirmChangeChecksItsAmounts() {
        // A new standard is built step by step: both items are picked from the lookup, 3 grades
        // are set and, once ranks are on, 2 ranks, and confirmchange is then tried on the fourth
        // page.
        List<String> out = run(script("open hcdm_salarystandard", "set number STD01", "set name Base table", "set country CN",
            "set currency CNY", "click nextpage", "click addsalaryitem", "select billlistap 0,1", "close",
            "click setsalarygrade", "set formnumber 3", "click btn_save", "set isusesalaryrank true", "click setsalaryrank",
            "set formnumber1 2", "click btn_save", "show", "tab tabap fourthpage", "op confirmchange"));
        // Confirmchange fails because 3 grades times 2 ranks leave 6 empty values for each of the
        // two items.
        assertPrinted(out, "show form hcdm_standardsettingform", "show form hcdm_salarystdgridview (ADDNEW) {\"main_page\":\"page1\"}",
            "show form list of hsbs_standarditem (lookup)", "show form hcdm_standerdnamedes", "type\\\":\\\"GRADE", "type\\\":\\\"RANK",
            "basesum = 共2个定调薪项目、3薪等、2薪档。", "row 1: seq=2, salaryitem=3(BASE), itemidentity=3, itemlabel=STANDARD",
            "row 2: gradeidentity=3, gradename=3等", "rankidentity=2, rankname=2档", "show form hcdm_contrastqueryview",
            "\"title\":\"“STD01”确认变更失败\",\"failList\":[\"定调薪项目“Base pay”有6个标准值未填写。\",\"定调薪项目“Post pay”有6个标准值未填写。\"]",
            "op confirmchange cancelled");
    }

    @Test
    public void switchingTheTypeAsksFirstAndCancelKeepsTheOldType() {
        // Cancel keeps type 1; answering yes switches the type, clears salarystddata_a to 0 rows
        // and turns on isusesalaryrank.
        List<String> out = run(design("set type 2", "answer cancel", "show type", "set type 2", "answer yes", "show salarystddata_a",
            "show isusesalaryrank"));
        assertPrinted(out, "confirm (OKCancel): 切换类型，将同步删除对应标准表已填充的数据，确认继续？", "type = 1",
            "salarystddata_a: 0 rows", "isusesalaryrank = true");
    }

    @Test
    public void nameDesignerKeepsAtLeastOneRowAndTheGradeLimit() {
        // Form number 0 is refused as fewer than one row and 1000 as beyond the grade range;
        // cancel then closes the designer, and the standard keeps its 2 grades.
        List<String> out = run(design("click setsalarygrade", "show entryentity", "set formnumber 0", "click btn_save",
            "set formnumber 1000", "click btn_cancel", "show salarygrade"));
        assertPrinted(out, "row 1: seq=2, entityid=2, displayname=G2, index=2", "tip: 请至少设置1行。", "tip: 薪等有效范围为1~",
            "[hcdm_standerdnamedes] closed", "salarygrade: 2 rows");
    }

    @Test
    public void gradeRankDialogChecksItsRangesAndHandsThemBack() {
        // The dialog is opened with a bound string for row 0. Begin 1 with end 0 reads G2~G1,
        // which OK refuses; raising the end to 1 lets OK close the dialog.
        List<String> out = run(design("open hcdm_stdgraderankform {\"main_page\":\"page1\",\"setGradeRankBound\":"
                + "\"{\\\"rowIndex\\\":0,\\\"carryBit\\\":1,\\\"valueList\\\":[]}\"}",
            "set gradebegin 1 0", "set gradeend 0 0", "show entryentity", "click btnok", "set gradeend 1 0", "click btnok"));
        assertPrinted(out, "graderank=G2~G1", "error: 第1行结束薪等小于开始薪等，请选择结束大于等于开始的薪等。", "op donothing_ok cancelled",
            "[hcdm_stdgraderankform] closed");
    }

    @Test
    public void gradeRankDialogWithNoRowsStaysOpen() {
        // With its only row deleted, OK is refused and the dialog stays open.
        List<String> out = run(design("open hcdm_stdgraderankform {\"main_page\":\"page1\",\"setGradeRankBound\":"
                + "\"{\\\"rowIndex\\\":0,\\\"carryBit\\\":1,\\\"valueList\\\":[]}\"}",
            "delete entryentity 0", "click btnok"));
        assertPrinted(out, "error: 请填写薪等、薪档。", "op donothing_ok cancelled");
        assertNotPrinted(out, "[hcdm_stdgraderankform] closed");
    }

    @Test
    public void gridIsBuiltFromTheStandardEditedCalculatedAndSaved() {
        // Row 0 gets 700 for item 4 and row 1 gets 5500 for item 3. calcandsave fills summary
        // column m1 with each row's sum, 5000 + 700 = 5700 for row 0 and 5500 for row 1, and saves
        // standard 5.
        List<String> out = run(design(GRID + "show entryentity", GRID + "set dgdf_1_amountfield_4_1_1 700 0",
            GRID + "set dgdf_1_amountfield_3_1_1 5500 1", GRID + "click calcandsave", GRID + "show entryentity", "click nextpage",
            "close true", "show curpage"));
        // Post pay still lacks its G2 value, so next page first asks; the answer true lets it go
        // on to page 3.
        assertPrinted(out, "row 0: dgff_1_textfield_grade=G1, dgdf_1_amountfield_3_1_1=5000.00", "row 1: dgff_1_textfield_grade=G2",
            "[hcdm_salarystandard] op save: saved [5]",
            "row 0: dgff_1_textfield_grade=G1, dgdf_1_amountfield_3_1_1=5000.00, dgdf_1_amountfield_4_1_1=700.00, "
                + "dgdf_1_amountfield_m1_1_1=5700.00",
            "row 1: dgff_1_textfield_grade=G2, dgdf_1_amountfield_3_1_1=5500.00, dgdf_1_amountfield_m1_1_1=5500.00",
            "show form hsbp_operationconfirm (ADDNEW) {\"title\":\"标准表设置存在未填写内容，是否继续？\","
                + "\"messages\":[\"定调薪项目“Post pay”有1个标准值未填写。\"]", "op donothing_nextpage cancelled",
            "op donothing_nextpage done", "curpage = 3");
    }

    @Test
    public void changingTheCountryAsksBeforeItDropsTheItemsOfTheOldCountry() {
        // The first country change, answered false, keeps CN. The second, answered true, sets SG
        // (id 6) and drops BASE, which the prompt named, so POST becomes row 0.
        List<String> out = run(with(design("data bd_country {\"number\":\"SG\",\"name\":\"Singapore\"}", "tab tabap firstpage",
            "set country SG", "close false", "show country", "set country SG", "close true", "show country", "show salarystditem")));
        assertPrinted(out, "{\"title\":\"更改或删除国家/地区，相关数据将被清空。\",\"messages\":[\"第二步设计标准表-薪酬标准项目：Base pay\"]",
            "country = 1(CN)", "country = 6(SG)", "salarystditem: 2 rows", "row 0: seq=1, salaryitem=4(POST)");
    }

    @Test
    public void gridImportAndExportAskTheStandardsPermission() {
        // The grid's import goes through the standard's permission, so revoking import on the
        // standard makes the click refused and the import start form never opens.
        PermissionServiceHelper.revoke("hcdm_salarystandard", "import");
        List<String> out = run(design(GRID + "click buttonap_import"));
        assertPrinted(out, "[hcdm_salarystandard] op donothing_import refused: 无权限执行操作：donothing_import",
            "[hcdm_salarystdgridview] error: 无权限执行操作：donothing_import", "[hcdm_salarystdgridview] op donothing_import cancelled");
        assertNotPrinted(out, "hsbp_entryimportstart");
    }

    @Test
    public void importStoresAGoodFileAndReportsTheBadCellsOfAnother() {
        // Cells are addressed as in a spreadsheet: B is Base pay, C is Post pay, row 5 is G1 and
        // row 6 is G2, as the error lines show. The first file gives G1 a sum of 5100 + 600 =
        // 5700. Both cells of the second file fail, and the save then succeeds.
        List<String> out = run(design(GRID + "click buttonap_import", "click btndownload",
            "set cells {\"B5\":\"5100\",\"C5\":\"600\",\"B6\":\"5200\"}", "click btnok", "show salarystddata_a",
            GRID + "click buttonap_import", "set cells {\"B5\":\"abc\",\"C6\":\"-5\"}", "click btnok", "op save"));
        assertPrinted(out, "show form hsbp_entryimportstart", "download: templates/", "message: import: 2 succeeded, 0 failed",
            "row 0: seq=1, dataitem=3, datagrade=1, datarank=1, datacount=0, datamin=5100.00", "dataitem=4, datagrade=1, datarank=1, datamin=600.00",
            "dataitem=-1, datagrade=1, datarank=1, datamin=5700.00", "error: row 5: Base payG1：“abc”不是有效的数值。",
            "error: row 6: Post payG2：数值超出范围[0,]。", "message: import: 0 succeeded, 2 failed, errors in imports/",
            "op save: saved [5]");
    }

    @Test
    public void downloadingTheImportTemplateLeavesTheGridsAmounts() {
        // The template is downloaded while the grid holds an unsaved 700, and the grid still shows
        // that 700 afterwards.
        List<String> out = run(design(GRID + "set dgdf_1_amountfield_4_1_1 700 0", GRID + "click buttonap_import",
            "click btndownload", "close", GRID + "show entryentity"));
        assertPrinted(out, "download: templates/",
            "row 0: dgff_1_textfield_grade=G1, dgdf_1_amountfield_3_1_1=5000.00, dgdf_1_amountfield_4_1_1=700");
    }

    @Test
    public void displaySettingsReorderTheGridAndTheTipsFold() {
        // Setting salary_grade_sort to 0 stores displaySalaryGradeSort 0, and the grid then lists
        // G2 before G1; clicking bar_tips on either form toggles whether tipscontentap is hidden.
        List<String> out = run(design("in hcdm_standardsettingform show", "in hcdm_standardsettingform set salary_grade_sort 0",
            "show displayset", GRID + "show entryentity", "in hcdm_standardsettingform click bar_tips",
            "in hcdm_standardsettingform show", "click bar_tips", "show"));
        assertPrinted(out, "salary_grade_sort = 1", "item_3 = true", "displayproperty=displaySalaryGradeSort, displaypropertyvalue=0",
            "row 0: dgff_1_textfield_grade=G2", "row 1: dgff_1_textfield_grade=G1", "hidden [calcap, flexpanelap22",
            "tipscontentap", "[hcdm_salarystandard] op donothing_tips done", "tipscontentap]");
    }

    @Test
    public void pageCacheOfTheStandardIsReleasedWhenItCloses() {
        // These are two separate runs, and each page key is read from its own run's output: the
        // first leaves the standard open so its entry data is cached, and the second closes it.
        String page = mainPage(run(design()));
        assertNotNull(SalaryStandardCacheHelper.getEntryData(page));
        page = mainPage(run(design("close")));
        assertNull(SalaryStandardCacheHelper.getEntryData(page));
    }

    private static String mainPage(List<String> out) {
        for (String line : out) {
            // Returns the first main_page value such as page3 found in the output; if no line
            // matches, the test fails.
            Matcher m = Pattern.compile("\"main_page\":\"(page\\d+)\"").matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no main page in " + out);
    }

    @Test
    public void viewShowsTheStandardWithItsToolbar() {
        // Changing the stored standard's status from A to C is the only difference from STANDARD
        // here.
        List<String> out = run(with(BASE, STANDARD.replace("\"status\":\"A\"", "\"status\":\"C\""),
            "open hcdm_salarystdview {\"pkId\":5}", "show", "click icon_special"));
        assertPrinted(out, "show form hcdm_contrastqueryview (ADDNEW) {\"main_page\":\"page", "number = STD01",
            "hidden [bar_audit, bar_enable, bar_save, bar_submit, bar_unsubmit]", "show form hcdm_salarycountchar");
    }

    @Test
    public void aNewStandardTakesItsDefaultsAndCurrencyPrecisionNextSavesAndChecksItAndItsTypeSwitchesAfterAsking()
        throws IOException {
        List<String> out = run(file("scripts/salarystandard/create.script"));
        // A new standard starts with status A, type 1 and precision P2. The save gives it id 7,
        // and next page fails for lacking items and grades. The type switches only after yes, and
        // the precision later changes to P0.
        assertPrinted(out, "status = A", "type = 1", "amtprecision = 5(P2)", "op save: saved [7]", "curpage = 2",
            "\"failList\":[\"请设置定调薪项目。\",\"请设置薪等。\"]", "op donothing_nextpage cancelled",
            "confirm (OKCancel): 切换类型", "type = 1", "confirm (OKCancel): 切换类型", "type = 2", "isusesalaryrank = true",
            "amtprecision = 5(P2)", "amtprecision = 4(P0)", "dataitem=6, datagrade=1, datarank=1, datacount=0, datamin=5001,");
    }

    @Test
    public void hidingAnItemOrARankTakesItOutOfTheGridAndShowingItBringsItBack() throws IOException {
        List<String> out = run(file("scripts/salarystandard/display-switches.script"));
        String all = "[hcdm_salarystdgridview]   row 0: dgff_1_textfield_grade=G1, dgdf_1_amountfield_3_1_1=5000.00, "
            + "dgdf_1_amountfield_3_2_1=5500.00";
        assertPrinted(out, "item_4 = true", "displayproperty=item_4, displaypropertyvalue=0", "displayproperty=rank_2, displaypropertyvalue=1",
            all + ", dgdf_1_amountfield_4_1_1=700.00", "entryentity page 1: 2 of 2 rows", "entryentity page 1: 1 of 1 rows",
            "entryentity page 1: 2 of 2 rows");
        // Unlike the substring checks above, this is an exact line match, so it holds only for a
        // row that ends after rank 2 of item 3 with no item 4 column.
        assertTrue(out.contains(all));
    }

    @Test
    public void anUntouchedTemplateImportsNothingAndSaysSo() throws IOException {
        List<String> out = run(file("scripts/salarystandard/import-empty.script"));
        // The untouched template is refused and its dialog closes; a later import stores 2 rows,
        // including 650 for item 4 at G2.
        assertPrinted(out, "message: 未解析到有效数据。 | 请录入数据后再试。", "[hsbp_entryimportstart] closed", "import: 2 succeeded, 0 failed",
            "dataitem=4, datagrade=2, datarank=1, datamin=650.00");
        // the refused template gets no summary of its own
        assertTrue(out.stream().filter(line -> line.contains("message: import:")).count() == 1);
    }

    @Test
    public void historyListShowsTheVersionsTheStandardsHistorySaveStores() {
        // Confirmchange first fails on one empty Base pay value, then saves id 6 as a version of
        // 4. In the history list only the new version is current, view with no selection is
        // refused, and each version opens with its own amount.
        List<String> out = run(file("scripts/salarystandard/history-versions.script"));
        assertPrinted(out, "“STD01”确认变更失败\",\"failList\":[\"定调薪项目“Base pay”有1个标准值未填写。\"]", "op confirmchange cancelled",
            "op confirmchange: saved [6], a version of 4", "boid = 4", "row 1: number=STD01, name=Office table 2026", "2 rows",
            "row 0: number=STD01, name=Office table, bsed=2025-01-01, bsled=null, datastatus=1, iscurrentversion=false",
            "row 1: number=STD02, name=Plant table", "row 2: number=STD01, name=Office table 2026, bsed=2026-01-01",
            "iscurrentversion=true", "3 rows", "op view refused: 请选择要执行的数据。",
            "show form hcdm_salarystandardhis (VIEW) {} pkId=4", "datamin=4800", "show form hcdm_salarystandardhis (VIEW) {} pkId=6",
            "name = Office table 2026", "datamin=5100");
    }
}
