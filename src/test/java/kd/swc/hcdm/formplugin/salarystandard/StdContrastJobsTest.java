/*
 * Drives the contrast pages of one seeded broadband salary standard through script lines and
 * checks the lines they print. DATA stores the records in order, so each record's id is its
 * position: country 1, currency 2, item 3, entity object 4, contrast property 5, levels L1 6 and
 * L2 7, standard 8. Most tests go through standard(), which opens standard 8 on a tab and then
 * runs their own lines. Records a test adds after DATA take the next ids: an entity object 9, a
 * contrast property 10, a job 11. The cell-removal and upgrade tests instead run script files with
 * their own data.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The contrast settings, contrast views, export, graph and API test page of a salary standard, run as the host runs them. */
public class StdContrastJobsTest {
    /**
     * A graderankrange value, escaped twice because it is JSON held inside a JSON string. With 2
     * grades of 2 ranks, the range codes in this class's expected output go G1Min=0, G1Max=1,
     * G2Min=2, G2Max=3. So "0-1" prints as G1Min~G1Max, and "2-2" as G2Min alone.
     */
    private static final String RANGE = "{\\\"gradeNum\\\":2,\\\"rankNum\\\":2,\\\"rangeCodeString\\\":\\\"%s\\\"}";

    /** A broadband standard (id 8): item BASE (3), grades G1, G2, ranks Min, Max and the step and median ranks; contrast
     * property job level (5) with rows L1 (6) over G1 and L2 (7) over G2. */
    private static final String[] DATA = {
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\",\"sign\":\"¥\",\"amtprecision\":2}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":1}",
        "data bos_entityobject {\"number\":\"hbjm_joblevelhr\",\"name\":\"Job level\"}",
        "data hcdm_contrastpropconf {\"number\":\"JL\",\"name\":\"Job level\",\"entityobject\":4,\"queryfields\":\"number,name\","
            + "\"status\":\"C\",\"enable\":\"1\"}",
        "data hbjm_joblevelhr {\"number\":\"L1\",\"name\":\"Level 1\"}",
        "data hbjm_joblevelhr {\"number\":\"L2\",\"name\":\"Level 2\"}",
        "data hcdm_salarystandard {\"number\":\"STD01\",\"name\":\"Broadband 2024\",\"type\":\"2\",\"country\":1,\"currency\":2,"
            + "\"status\":\"C\",\"enable\":\"1\",\"isusesalaryrank\":true,\"salarygradecount\":2,\"salaryrankcount\":2,"
            + "\"firstbsed\":\"2024-01-01\",\"bsed\":\"2024-01-01\","
            + "\"salarystditem\":[{\"salaryitem\":3,\"itemidentity\":3,\"itemindex\":1,\"itemisusesalaryrank\":true}],"
            + "\"salarygrade\":[{\"gradeidentity\":1,\"gradename\":\"G1\",\"gradeindex\":1},{\"gradeidentity\":2,\"gradename\":\"G2\",\"gradeindex\":2}],"
            + "\"salaryrank\":[{\"rankidentity\":1,\"rankname\":\"Min\",\"rankindex\":1},{\"rankidentity\":2,\"rankname\":\"Max\",\"rankindex\":2},"
            + "{\"rankidentity\":-1,\"rankname\":\"Step\",\"rankindex\":3},{\"rankidentity\":-2,\"rankname\":\"Median\",\"rankindex\":4}],"
            + "\"salarystddata_a\":[" + cell(1, 1, 1000, 2000) + "," + cell(1, 2, 2000, 3000) + "," + cell(2, 1, 3000, 4000) + ","
            + cell(2, 2, 4000, 5000) + "," + cell(1, -1, 1000, 0) + "," + cell(1, -2, 1500, 0) + "," + cell(2, -1, 1000, 0) + ","
            + cell(2, -2, 3500, 0) + "],\"contrastps\":[{\"contrastprop\":5,\"contrastpsindex\":1}],"
            + "\"contrastsumdata\":[{\"sumrowindex\":0,\"graderankrange\":\"" + String.format(RANGE, "0-1") + "\",\"contrastdata\":\"{\\\"5\\\":[6]}\"},"
            + "{\"sumrowindex\":1,\"graderankrange\":\"" + String.format(RANGE, "2-3") + "\",\"contrastdata\":\"{\\\"5\\\":[7]}\"}]}"};

    /**
     * One salarystddata_a row of item 3. A max of 0 or less leaves out datamax, which is why the
     * step (-1) and median (-2) cells, given 0, carry only datamin. For example, cell(1, -2, 1500,
     * 0) gives {"dataitem":3,"datagrade":1,"datarank":-2,"datamin":1500}.
     */
    private static String cell(int grade, int rank, int min, int max) {
        return "{\"dataitem\":3,\"datagrade\":" + grade + ",\"datarank\":" + rank + ",\"datamin\":" + min
            + (max > 0 ? ",\"datamax\":" + max : "") + "}";
    }

    /**
     * The seed lines, then standard 8 opened on the given tab page, then the test's lines, run
     * together as one script.
     */
    private static List<String> standard(String tab, String... lines) {
        String[] open = with(DATA, "open hcdm_salarystandard {\"pkId\":8}", "tab tabap " + tab);
        return run(with(open, lines));
    }

    @Test
    public void contrastPropertiesAreSetPerGradeAndRankCheckedAndSaved() {
        // Property JOB is stored as 10 over entity object 9 and job J1 as 11. Then
        // "dgdf_2_mulbasedatafield_10 11 0" puts J1 into row 0's JOB column. The new row 2 gets L1
        // but no grade or rank, so the first save is refused. After that, rank 0 of grade 1 is
        // picked as both the begin and the end.
        List<String> out = standard("thirdpage",
            "data bos_entityobject {\"number\":\"hbjm_jobhr\",\"name\":\"Job\"}",
            "data hcdm_contrastpropconf {\"number\":\"JOB\",\"name\":\"Job\",\"entityobject\":9,\"queryfields\":\"number,name\",\"status\":\"C\",\"enable\":\"1\"}",
            "data hbjm_jobhr {\"number\":\"J1\",\"name\":\"Engineer\"}",
            "in hcdm_contrastsetgridview show entryentity", "click addcontrastps", "select billlistap 0,1", "close",
            "in hcdm_contrastsetgridview set dgdf_2_mulbasedatafield_10 11 0",
            "in hcdm_contrastsetgridview op newentry", "in hcdm_contrastsetgridview set dgdf_2_mulbasedatafield_5 6 2", "op save",
            "in hcdm_contrastsetgridview click dgff_grade_rank 2", "set gradebegin 1 0", "set rankbegin 0 0", "set gradeend 1 0",
            "set rankend 0 0", "click btnok", "in hcdm_contrastsetgridview show entryentity", "op save",
            "open hcdm_salarystandard {\"pkId\":8}", "show contrastsumdata");
        // Row 2 is reported as the third row ("第3行") because the tip counts from 1. The picked
        // G2Min alone is stored as range "2-2" in a third contrastsumdata row, and row 0 keeps
        // both properties, {5:[6],10:[11]}.
        assertPrinted(out, "row 0: dgff_rowindex=0, dgff_grade_rank=G1Min~G1Max, dgff_lookup=查看详情, dgdf_2_mulbasedatafield_5=[6(L1)]",
            "row 1: dgff_rowindex=1, dgff_grade_rank=G2Min~G2Max", "show form list of hcdm_contrastpropconf (lookup)",
            "show form hcdm_contrastsetgridview", "tip: 对照关系第3行：请选择薪等薪档。", "op save cancelled",
            "show form hcdm_stdgraderankform", "rowIndex\\\":2", "row 2: seq=3, dgff_rowindex=2, dgff_grade_rank=G2Min",
            "op save: saved [8]", "contrastsumdata: 3 rows", "rangeCodeString\":\"0-1\"}, contrastdata={5:[6],10:[11]}",
            "rangeCodeString\":\"2-2\"");
    }

    @Test
    public void removingAContrastPropertyAsksFirstThenDropsItsColumnAndValues() {
        // In the lookup, row 0 is property 5 and row 1 is JOB (10). The first pick takes both.
        // Picking only row 1 afterwards drops property 5, which asks first: cancel keeps 2 rows,
        // and OK leaves JOB alone.
        List<String> out = standard("thirdpage",
            "data bos_entityobject {\"number\":\"hbjm_jobhr\",\"name\":\"Job\"}",
            "data hcdm_contrastpropconf {\"number\":\"JOB\",\"name\":\"Job\",\"entityobject\":9,\"queryfields\":\"number,name\",\"status\":\"C\",\"enable\":\"1\"}",
            "click addcontrastps", "select billlistap 0,1", "close", "click addcontrastps", "select billlistap 1", "close", "answer cancel",
            "show contrastps", "click addcontrastps", "select billlistap 1", "close", "answer ok", "show contrastps", "show contrastsumdata");
        assertPrinted(out, "confirm (OKCancel): 删除后，对应属性列及所填充的属性值将同步删除，确认继续？", "contrastps: 2 rows",
            "confirm (OKCancel)", "contrastps: 1 rows", "row 0: seq=1, contrastprop=10(JOB), contrastpsindex=1", "contrastsumdata: 2 rows",
            "rangeCodeString\":\"0-1\"}");
        // No JOB value was ever filled in, so once property 5 is gone, no row has any contrast
        // data left.
        assertNotPrinted(out, "contrastdata={");
    }

    @Test
    public void theContrastGridIsImportedFromExcelGoodRowsStoredBadRowsReportedAndEqualRowsMergedOnSave() {
        // The cells fill spreadsheet rows 5 to 7. Row 5 (G1Min to G2Max, Level 2) is valid. Row 6
        // names an unknown grade G9, and row 7 an unknown level, so the import reports 1 success
        // and 2 failures.
        List<String> out = standard("thirdpage", "in hcdm_contrastsetgridview op donothing_import", "click btndownload",
            "set cells {\"B5\":\"G1\",\"C5\":\"Min\",\"D5\":\"G2\",\"E5\":\"Max\",\"G5\":\"Level 2\",\"B6\":\"G9\",\"C6\":\"Min\","
                + "\"D6\":\"G2\",\"E6\":\"Max\",\"G6\":\"Level 1\",\"B7\":\"G1\",\"C7\":\"Min\",\"D7\":\"G1\",\"E7\":\"Max\",\"G7\":\"Level 9\"}",
            "click btnok", "in hcdm_contrastsetgridview show entryentity", "op save", "open hcdm_salarystandard {\"pkId\":8}",
            "show contrastsumdata");
        // The imported row becomes grid row 2 with L2 (7). On save, it and the seeded L2 row
        // (range 2-3) hold the same values and are stored as one row with range 0-3, leaving 2
        // rows.
        assertPrinted(out, "download: templates/", "数据模板_薪酬标准表对照属性导入模板_",
            "error: row 6: G9Min~G2Max不存在或者不符合字段筛选条件,请调整。",
            "error: row 7: “Job level.名称-Level 9”不存在或者不符合字段筛选条件,请调整。", "import: 1 succeeded, 2 failed",
            "row 2: dgff_rowindex=2, dgff_grade_rank=G1Min~G2Max, dgff_lookup=查看详情, dgdf_2_mulbasedatafield_5=[7(L2)]",
            "op save: saved [8]", "contrastsumdata: 2 rows", "row 1: seq=2, sumrowindex=1, graderankrange={\"gradeNum\":2,"
                + "\"rangeCodeString\":\"0-3\",\"rankNum\":2}, contrastdata={5:[7]}");
    }

    @Test
    public void theContrastGridIsQueriedByConditionsAndDisplayMode() {
        // The F7 of dqpdf_5 offers only the values that contrast rows hold. Picking L2 (7) leaves
        // G2's two rows, and unticking rank_2 leaves one of them.
        List<String> out = standard("fourthpage", "in hcdm_contrastgrid page entryentity", "in hcdm_contrastqueryview f7 dqpdf_5",
            "close", "in hcdm_contrastqueryview set dqpdf_5 7", "in hcdm_contrastgrid page entryentity",
            "in hcdm_contrastqueryview set rank_2 false", "in hcdm_contrastgrid page entryentity", "show displayset");
        // With no condition set, the grid has one row per contrast value, grade and rank: L1 over
        // G1 Min and Max, and L2 over G2 Min and Max.
        assertPrinted(out, "entryentity page 1: 4 of 4 rows", "row 0: dcvf_prop_5=Level 1, dcvf_grade=G1, dcvf_rank=Min, dcvf_item_3_1=1000",
            "row 3: dcvf_prop_5=Level 2, dcvf_grade=G2, dcvf_rank=Max, dcvf_item_3_1=4000", "f7 dqpdf_5 filters [id in (6,7)] -> [L1, L2]",
            "contrastFilterParam\":\"{\\\"propValues\\\":{5:[7]}}", "entryentity page 1: 2 of 2 rows",
            "row 0: dcvf_prop_5=Level 2, dcvf_grade=G2, dcvf_rank=Min", "entryentity page 1: 1 of 1 rows", "displayproperty=rank_2");
    }

    @Test
    public void theStandardsContrastColumnsAreGroupedByContrastRowAndItsPreviewGridShowsRanges() {
        // vectorap2 switches the fourth page to the grouped view, and previewap opens the
        // graph-form grid, which has one row per contrast row with its range.
        List<String> out = standard("fourthpage", "in hcdm_contrastqueryview click vectorap2", "in hcdm_salstdcontrastview page entryentity",
            "in hcdm_contrastqueryview click previewap", "in hcdm_salarystdgraph show entryentity");
        assertPrinted(out, "show form hcdm_salstdcontrastview", "entryentity page 1: 4 of 4 rows",
            "row 1: dcvf_prop_5=Level 1, dcvf_grade=G1, dcvf_rank=Max, dcvf_item_3_1=2000", "show form hcdm_salarystdgraph",
            "row 0: dggf_prop_5=Level 1, dggf_graderank=G1Min~G1Max", "row 1: dggf_prop_5=Level 2, dggf_graderank=G2Min~G2Max");
    }

    @Test
    public void theContrastStandardOfARowShowsAsATableOrGrouped() {
        // Row 1's details show L2's range, G2Min~G2Max. DisplayStyle 2 gives one row per grade and
        // rank. After vectorap2, DisplayStyle 1 gives one row per grade, with each rank's amount
        // in its own column.
        List<String> out = standard("thirdpage", "in hcdm_contrastsetgridview click dgff_lookup 1", "in hcdm_salarystdgridview show entryentity",
            "click vectorap2", "in hcdm_salarystdgridview show entryentity");
        // Amounts print with the currency's precision of 2, so 3000 shows as 3000.00.
        assertPrinted(out, "show form hcdm_constrastview", "\"DisplayStyle\":2", "entryentity: 2 rows",
            "row 0: dgff_2_textfield_grade=G2, dgff_2_textfield_rank=Min, dgdf_2_amountfield_3_0_1=3000.00", "\"DisplayStyle\":1",
            "entryentity: 1 rows", "row 0: dgff_1_textfield_grade=G2, dgdf_1_amountfield_3_1_1=3000.00, dgdf_1_amountfield_3_2_1=4000.00");
    }

    @Test
    public void theDetailsOfARowShowItsOwnRangeAfterAnEarlierRowWasDeleted() {
        // Once row 0 is deleted, the former row 1 (L2 over G2) is at index 0, and its details must
        // show G2 rather than the deleted row's G1.
        List<String> out = standard("thirdpage", "in hcdm_contrastsetgridview select entryentity 0",
            "in hcdm_contrastsetgridview op deleteentry", "in hcdm_contrastsetgridview click dgff_lookup 0",
            "in hcdm_salarystdgridview show entryentity");
        assertPrinted(out, "show form hcdm_salarystdgridview", "entryentity: 2 rows",
            "row 0: dgff_2_textfield_grade=G2, dgff_2_textfield_rank=Min, dgdf_2_amountfield_3_0_1=3000.00",
            "row 1: dgff_2_textfield_grade=G2, dgff_2_textfield_rank=Max");
    }

    @Test
    public void aValueTakenOutInItsCellAsksFirstThenCancelKeepsTheRowAndOkTakesTheValuesThatDependOnIt() {
        // Its data differs from DATA: two properties, 5 and 7, where values of 7 depend on values
        // of 5.
        List<String> out = run(file("scripts/salarystandard-contrast/cell-removal.script"));
        // The confirm names the dependent job. Cancel keeps row 1 as it was. OK removes FIN (9)
        // along with ACCOUNTANT (12), and the saved row keeps {5:[8],7:[10]}.
        assertPrinted(out, "confirm (OKCancel): 删除后，对应属性列及所填充的属性值将同步删除，确认继续？ | 第2行：Job“Accountant”将被删除。",
            "row 1: dgff_rowindex=1, dgff_grade_rank=A2Entry~A2Senior, dgff_lookup=查看详情, dgdf_2_mulbasedatafield_5=[8(LEG), 9(FIN)], "
                + "dgdf_2_mulbasedatafield_7=[10(COUNSEL), 12(ACCOUNTANT)]",
            "confirm (OKCancel)", "row 1: dgff_rowindex=1, dgff_grade_rank=A2Entry~A2Senior, dgff_lookup=查看详情, "
                + "dgdf_2_mulbasedatafield_5=[8(LEG)], dgdf_2_mulbasedatafield_7=[10(COUNSEL)]",
            "row 1: seq=2, sumrowindex=1, graderankrange={\"gradeNum\":2,\"rankNum\":2,\"rangeCodeString\":\"2-3\"}, contrastdata={5:[8],7:[10]}");
        assertNotPrinted(out, "exception");
    }

    @Test
    public void theStandardViewIsExportedToExcelWholeOrByPageAndNotWhenEmpty() {
        // L3 is stored as id 9, after the 8 seeded records. Filtering on it matches no row, so the
        // last export shows a tip instead of a confirm.
        List<String> out = standard("fourthpage", "in hcdm_contrastgrid op export_alldata", "in hcdm_contrastgrid answer yes",
            "in hcdm_contrastqueryview click vectorap2", "in hcdm_salstdcontrastview op export_curpagedata",
            "in hcdm_salstdcontrastview answer yes", "data hbjm_joblevelhr {\"number\":\"L3\",\"name\":\"Level 3\"}",
            "in hcdm_contrastqueryview set dqpdf_5 9", "in hcdm_salstdcontrastview op export_curpagedata");
        // An all-data export asks first with its row count, 4. The page export passes
        // CUSTOM_PARAM_EXPORT_CURPAGE. Both write the same four columns.
        assertPrinted(out, "confirm (OKCancel): 将导出4行数据，是否继续？", "[hsbp_exportprogress] download: ", "hcdm_contrastgrid_",
            "4 rows exported: dcvf_prop_5, dcvf_grade, dcvf_rank, dcvf_item_3_1", "\"CUSTOM_PARAM_EXPORT_CURPAGE\":\"true\"",
            "hcdm_salstdcontrastview_", "4 rows exported", "tip: 没有可导出的数据。");
    }

    @Test
    public void theGraphDrawsTheStoredAmountsPerGradeWithMediansAndASlider() {
        // mulproject_type holds item 3. The x axis lists the grades in gradeindex order.
        List<String> out = standard("fourthpage", "click icon_special", "in hcdm_salarycountchar show mulproject_type",
            "in hcdm_salarycountchar show customchartap");
        // The "Assist" bar holds 1000.00 for G1 and 3000.00 for G2, which are the Min rank's
        // datamin of each grade. The median point uses the rank -2 cell of G2, 3500.
        assertPrinted(out, "show form hcdm_salarycountchar", "mulproject_type = 3", "data=[G1, G2]",
            "{name=Base payAssist, type=bar, barWidth=32px, data=[{value=1000.00}, {value=3000.00}]",
            "gradeRankVal=G1Min~G1Max, displayName=薪酬范围, labelVal=2000.00, hoverVal=¥1000.00~¥2000.00",
            "displayName=中位值, labelVal=null, hoverVal=3500.00", "type=slider");
    }

    @Test
    public void theApiPageRunsEachQueryOnItsInputAgainstTheStoredStandards() {
        // Each method reads its JSON input from codeeditap and prints to result1. Property value 7
        // (L2) is in contrast row 1, so the match returns grade 2 with ranks 1 and 2. Amount 3600
        // falls among G2's amounts. An unknown method name yields an empty result.
        List<String> out = run(with(DATA, "open hcdm_stdapitest", "set methodname getGradeInfo", "type codeeditap [8]", "click confirm1",
            "show result1", "set methodname getStdTableData", "type codeeditap [{\"stdTableId\":8,\"unionId\":\"u1\",\"itemIds\":[3]}]",
            "click confirm1", "show result1", "set methodname matchRangeWithStdTableId",
            "type codeeditap [{\"stdTableId\":8,\"unionId\":\"p1\",\"personPropValue\":{\"5\":[7]}}]", "click confirm1", "show result1",
            "set methodname matchTableRangeBySalaryCountOrAmount",
            "type codeeditap [{\"unionId\":\"a1\",\"stdTableId\":8,\"itemId\":3,\"amount\":3600,\"isMatchGradeRank\":\"0\"}]",
            "click confirm1", "show result1", "set methodname unknownMethod", "click confirm1", "show result1"));
        assertPrinted(out, "result1 = {8:[{\"gradeIdentity\":1,\"gradeIndex\":1,\"gradeName\":\"G1\"",
            "result1 = {\"u1\":[{\"gradeIdentity\":1,\"itemIdentity\":3,\"max\":2000,\"middle\":0,\"min\":1000,\"rankIdentity\":1",
            "result1 = [{\"gradeId\":2,\"rangeData\":{2:[1,2]},\"rankId\":1,\"stdTableVid\":8,"
                + "\"unionId\":\"p1\"}]",
            "\"gradeIntervalInfo\":{2:{\"gradeMax\":4000,\"gradeMiddle\":3500", "result1 = \"\"");
    }

    @Test
    public void theApiPageMatchesPeopleThroughTheSchemeOrTheirFileAndReportsWhatItCannotMatch() {
        // Structure S01 is stored as 9, scheme SCM1 as 10, and file F1 as 11. Through the scheme,
        // value 6 (L1) matches grade 1. Value 9 is held by no contrast row, so its rangeData is
        // empty. File 99 does not exist and is reported as NOSTDSCM_INBSED.
        List<String> out = run(with(DATA,
            "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"Staff\",\"country\":1,\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"standarditem\":3}]}",
            "data hcdm_stdscm {\"number\":\"SCM1\",\"name\":\"Scheme\",\"country\":1,\"bsed\":\"2024-01-01\",\"salaystructure\":[9],\"status\":\"C\","
                + "\"enable\":\"1\",\"entryentity\":[{\"salstructurent\":9,\"standarditem\":3,\"salarystandard\":8,\"ismatchgraderank\":\"1\"}]}",
            "open hcdm_stdapitest", "add entryentity", "set standarditem BASE 0", "set stdscm SCM1 0", "set salaystructure S01 0",
            "set personpropvalue {\"5\":[6]} 0", "click confirm", "show result", "set methodname batchMatchStdTableWithDepEmp",
            "type codeeditap [{\"standardItemId\":3,\"stdScmId\":10,\"salayStructureId\":9,\"personPropValue\":{\"5\":[9]},\"unionId\":\"x\"}]",
            "click confirm1", "show result1", "set methodname batchMatchStdTableWithAdjFile",
            "data hcdm_adjfileinfo {\"number\":\"F1\",\"name\":\"File one\",\"stdscm\":10,\"salaystructure\":9}",
            "type codeeditap [{\"adjFileId\":11,\"stdItemId\":3,\"personPropValue\":{\"5\":[7]}},{\"adjFileId\":99,\"stdItemId\":3}]",
            "click confirm1", "show result1"));
        assertPrinted(out, "result = [{", "\"gradeId\":1,", "\"rangeData\":{1:[1,2]}", "\"stdScmVid\":10,\"stdTableVid\":8",
            "result1 = [{\"excessControl\":\"\",\"isMatchGradeRank\":\"1\"", "\"rangeData\":{},\"stdItemId\":3",
            "result1 = {11:{3:{", "\"gradeId\":2,", "99:{3:{\"rangeData\":{},\"stdItemId\":3,\"stdTableNotFoundType\":\"NOSTDSCM_INBSED\"}}}");
        assertNotPrinted(out, "exception");
    }

    @Test
    public void theApiPageChecksAndUpgradesTheOldAndBackupTablesAndItsSuperButtonRunsItsScenesOnTheStoredRecords()
        throws IOException {
        // The upgrade script needs the super user. The finally block restores permissions even if
        // the run throws, so later tests do not inherit the grant.
        PermissionServiceHelper.grantSuperUser();
        List<String> out;
        try {
            out = run(file("scripts/salarystandard-contrast/stdupgrade.script"));
        } finally {
            PermissionServiceHelper.restoreAll();
        }
        // Each check is expected to fail before the upgrade and pass after it. At the end, the
        // data rows have moved from salarystddata_a to salarystddatabak.
        assertPrinted(out, "1 检查主表序号映射字段升级结果，依据薪等：检查不通过，异常数据：[8]", "3 检查第2步旧表是否还存在数据，依据旧表名：检查不通过，异常数据：[2]",
            "1 检查主表序号映射字段升级结果，依据薪等：检查通过。", "4 检查第2步新表数据重复性，依据标准表id+项目id唯一：检查通过。",
            "row 0: seq=1, dataitem=3, datagrade=1, datarank=1, datacount=0, datamin=5000,",
            "row 0: seq=1, sumrowindex=0, graderankrange={\"gradeNum\":2,\"rangeCodeString\":\"0-0\",\"rankNum\":1}, contrastdata={5:[6]}",
            "graderankseqmap = {\"grade\":{1:1,2:2},\"rank\":{1:1}}", "op save: saved [8]", "datamin=7000", "contrastdata={5:[7]}",
            "op save: saved [9]", "error: 执行失败，请联系管理员。", "salarystddata_a: 2 rows", "error: 执行失败，请联系管理员。",
            "3 检查第2步旧表是否还存在数据，依据旧表名：检查通过。", "[hbss_logview list] 14 rows", "salarystddata_a: 0 rows",
            "salarystddatabak: 2 rows");
    }
}
