/*
 * Tests the adjustment file pages, their imports and the coefficient import by feeding command
 * lines to the host's script runner and checking the printed output. Most tests either build lines
 * from the shared PEOPLE data and an inline command, or load a script from scripts/adjfile with
 * script(). Tests that revoke a permission restore all permissions in a finally block, so the
 * revocation never reaches later tests. Record ids come from the order of the data lines, which is
 * why ids such as 12 appear both in commands and in expected output.
 */
package kd.swc.hcdm.formplugin.adjfile;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.Test;

/** Adjustment files, their imports and the coefficient import, run as the host runs them. */
public class AdjFileJobsTest {
    /**
     * Header row plus four coefficient rows, of which only C10 should be stored. C11 names table
     * CT99, which no data line creates. C12 names CT03, whose dimension "2" makes the importer ask
     * for an administrative organisation that the row lacks. C13 has a null division.
     */
    private static final String COEFFICIENT_ROWS = "[[\"number\",\"name\",\"coefficienttab.number\",\"admindivision.number\",\"coefficientvalue\"],"
        + "[\"C10\",\"Guangdong\",\"CT01\",\"GD\",1.3],"
        + "[\"C11\",\"Unknown table\",\"CT99\",\"GD\",1.1],"
        + "[\"C12\",\"No org\",\"CT03\",\"GD\",1.2],"
        + "[\"C13\",\"No division\",\"CT01\",null,1.4]]";

    /**
     * Base people and organisation data shared by several tests. Each data line appears to take
     * the next id from 1, and later lines refer to earlier ones by those ids: country is 2,
     * empgroup 5, adminorghr 7, person 8, employee 9 and depemp 10. The empposorgrel line becomes
     * 11, so the next record created takes id 12.
     */
    private static final String[] PEOPLE = {
        "data bos_org {\"number\":\"ORG1\",\"name\":\"HQ\",\"enable\":\"1\",\"status\":\"C\"}",
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data hcdm_salaystructure {\"number\":\"SS1\",\"name\":\"Structure\",\"country\":2}",
        "data hcdm_stdscm {\"number\":\"SCM1\",\"name\":\"Scheme\",\"country\":2,\"iscurrentversion\":true,\"enable\":\"1\",\"status\":\"C\"}",
        "data hbss_empgroup {\"number\":\"G1\",\"name\":\"Staff\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hbss_depcytype {\"number\":\"DT1\",\"name\":\"Local\"}",
        "data haos_adminorghr {\"number\":\"AO1\",\"name\":\"Dept\"}",
        "data hrpi_person {\"number\":\"P1\",\"name\":\"Alice\"}",
        "data hrpi_employee {\"number\":\"E001\",\"empnumber\":\"E001\",\"person\":8,\"iscurrentversion\":true}",
        "data hrpi_depemp {\"number\":\"BIZ1\",\"employee\":9,\"person\":8,\"adminorg\":7,\"iscurrentversion\":true}",
        "data hrpi_empposorgrel {\"number\":\"BIZ1\",\"employee\":9,\"person\":8,\"depemp\":10,\"adminorg\":7,\"isprimary\":\"1\","
            + "\"datastatus\":\"1\",\"startdate\":\"2024-01-01\",\"iscurrentversion\":true}"};

    /**
     * Key row of the spreadsheet built by xlsx for the file import. Each data row must give its
     * values in this column order.
     */
    private static final String[] FILE_KEYS = {"person.number", "biznumber", "org.number", "country.number", "stdscm.number", "empgroup.name",
        "depcytype.name", "bsed"};

    /** The lines of a script of scripts/adjfile, then further lines. */
    private static String[] script(String name, String... more) throws IOException {
        // Extra lines go after the script's own lines, so a test can drive the pages further after
        // the script has set them up.
        return with(file("scripts/adjfile/" + name), more);
    }

    /** An import file as a user fills it: the key row, then the rows. */
    private static String xlsx(String[]... rows) throws IOException {
        // A fresh temporary file per call keeps tests from sharing or overwriting each other's
        // workbooks.
        File file = Files.createTempFile("adjfile", ".xlsx").toFile();
        file.deleteOnExit();
        // Both resources close when the block ends, so the workbook is fully written and the
        // stream flushed before the path is returned to the import command.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Sheet row r holds rows[r], so the key row lands in row 0 and the importer reports
            // data rows from row 2 on.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null value leaves the cell uncreated, which makes the cell blank in the
                    // file. The import test uses this to leave out a required column value.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        return file.getPath();
    }

    @Test
    public void adjFileImportStoresTheGoodRowAndReportsUnknownPeopleMissingColumnsAndRepeatedRows() throws IOException {
        // Row 2 is valid. Row 3 names an unknown employee and row 4 leaves empgroup.name blank.
        // Row 5 repeats row 2, so it collides with the file row 2 has just stored.
        String file = xlsx(FILE_KEYS, new String[] {"E001", "BIZ1", "ORG1", "CN", "SCM1", "Staff", "Local", "2024-02-01"},
            new String[] {"E404", "BIZ9", "ORG1", "CN", "SCM1", "Staff", "Local", "2024-02-01"},
            new String[] {"E001", "BIZ1", "ORG1", "CN", "SCM1", null, "Local", "2024-02-01"},
            new String[] {"E001", "BIZ1", "ORG1", "CN", "SCM1", "Staff", "Local", "2024-02-01"});
        List<String> out = run(with(PEOPLE, "import hcdm_adjfileinfo " + file));
        // Rows are counted with the key row as row 1, so the four data rows are rows 2 to 5. Only
        // row 2 is stored, and it takes id 12, the first id after PEOPLE.
        assertPrinted(out, "4 rows read", "import row 3: 工号E404：该人员在系统中不存在，请调整。",
            "import row 4: 薪酬管理人员组不存在或者不符合字段筛选条件，请调整。",
            "import row 5: 工号E001：Alice已存在相同“业务编码”", "import stored hcdm_adjfileinfo id=12 number=IMP",
            "import done: 4 read, 1 stored, 3 failed");
    }

    @Test
    public void adjFileListShowsTheStoredFilesAndItsNumberLinkOpensTheFilePage() {
        // The file record takes id 12, which is why the pages opened from its number link carry
        // key_custom_param_fileid 12.
        List<String> out = run(with(PEOPLE, "data hcdm_adjfileinfo {\"number\":\"F001\",\"name\":\"Alice file\",\"person\":8,\"employee\":9,"
            + "\"org\":1,\"country\":2,\"stdscm\":4,\"status\":\"C\",\"enable\":\"1\",\"iscurrentversion\":true}",
            "open bos_list {\"billFormId\":\"hcdm_adjfileinfo\"}", "show", "click number 0"));
        // Clicking the number link opens a chain of pages: the file view, then inside it the
        // preview, the file itself in VIEW state, the empty-section page for the record view and
        // the right-hand page.
        assertPrinted(out, "show form list of hcdm_adjfileinfo {\"listPermProKey\":\"assoadminorg\"}",
            "columns [number(pinned)(link), person.name(pinned), org, country, stdscm, status]",
            "row 0: number=F001, person.name=Alice, org=HQ, country=China, stdscm=Scheme, status=C",
            "show form hcdm_adjsalaryfileview (ADDNEW) {\"key_custom_param_fileid\":\"12\",\"status\":\"C\"}",
            "[hcdm_adjsalaryfileview] show form hcdm_adjfilepreview", "show form hcdm_adjfileinfo (VIEW) {\"key_custom_param_fileid\":\"12\"} pkId=12",
            "show form hcdm_nullpage (ADDNEW) {\"key_custom_param_fileid\":\"12\",\"key_custom_param_filestatus\":\"C\","
                + "\"key_custom_param_entityid\":\"hcdm_salaryadjrecordview\"}",
            "show form hcdm_filerightpage");
    }

    @Test
    public void newFileTakesThePersonAndOrgsFromTheChosenEmploymentAndOffersEnabledGroups() {
        // The second show runs after depempmodify is set to BIZ1. The checks can then see fields
        // filled in from the chosen assignment and the depempmodify requirement that remains.
        List<String> out = run(with(PEOPLE, "open hcdm_adjfileinfo {\"key_custom_param_isprimary\":true,\"customStatus\":\"ADDNEW\"}",
            "show", "set depempmodify BIZ1", "show", "f7 empgroup"));
        // The F7 filter on empgroup lists id 5, the only enabled group in PEOPLE.
        assertPrinted(out, "type = 1", "isprimary = true", "hidden [advtoolbar], disabled [position], must input [depempmodify]",
            "employee = 9(E001)", "person = 8(P1)", "empposorgrel = 11(BIZ1)", "assoadminorg = 7(AO1)", "adminorg = 7(AO1)",
            "biznumber = BIZ1", "bsed = 2024-01-01", "escrowstaff = false", "disabled [], must input [depempmodify]",
            "f7 empgroup filters [id in (5)] -> [G1]");
    }

    @Test
    public void sideBarVersionListShowsOneListPerEffectiveDateLatestFirstOrAnEmptyPage() {
        // Ids follow the data lines: file F001 is 12, the standard item 13, the two records 14 and
        // 15, and file F002 is 16. File 12 has two effective dates. File 16 has no records at all,
        // so its side list falls back to the empty page.
        List<String> out = run(with(PEOPLE, "data hcdm_adjfileinfo {\"number\":\"F001\",\"person\":8,\"employee\":9,\"status\":\"C\"}",
            "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
            "data hcdm_salaryadjrecord {\"salaryadjfile\":12,\"standarditem\":13,\"amount\":5000,\"bsed\":\"2024-01-01\",\"bsled\":\"2024-06-30\",\"datastatus\":\"1\"}",
            "data hcdm_salaryadjrecord {\"salaryadjfile\":12,\"standarditem\":13,\"amount\":6000,\"bsed\":\"2024-07-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\"}",
            "data hcdm_adjfileinfo {\"number\":\"F002\",\"person\":8,\"employee\":9,\"status\":\"C\"}",
            "open hcdm_adjfilesidemullist {\"key_custom_param_fileid\":\"12\",\"currentRelatePage\":\"hcdm_salaryadjrecordview\"}", "show", "close",
            "open hcdm_adjfilesidemullist {\"key_custom_param_fileid\":\"16\",\"currentRelatePage\":\"hcdm_salaryadjrecordview\"}", "show"));
        // Lists come latest date first. The 2024-07-01 list has LAST_FLEX false and the 2024-01-01
        // list, being last, has LAST_FLEX true.
        assertPrinted(out, "show form list of hcdm_salaryadjrecordview {\"schoolTypeMap\":{},\"rankStatusMap\":{},\"LAST_FLEX\":false,\"bsed\":\"2024-07-01\"}",
            "\"LAST_FLEX\":true,\"bsed\":\"2024-01-01\"}", "hidden [flexempty]",
            "[hcdm_adjfilesidemullist] show form hcdm_emptypage", "hidden [flexlist]");
    }

    @Test
    public void deletePopUpListsTheFileRecordsAndRefusesAnEmptySelection() {
        // The delete operation runs with no row selected, so the popup must stop at a tip.
        List<String> out = run(with(PEOPLE, "data hcdm_adjfileinfo {\"number\":\"F001\",\"person\":8,\"employee\":9,\"status\":\"C\"}",
            "open hcdm_adjfileinfodel {\"key_custom_param_fileid\":\"12\"}", "op donothing_del"));
        assertPrinted(out, "[hcdm_adjfileinfodel] show form list of hcdm_salaryadjrecordview {\"isDelete\":true}",
            "[hcdm_adjfileinfodel] tip: 请选择要执行的数据。", "op donothing_del cancelled");
        // No deletion confirmation may appear, because the refusal comes before the confirm step.
        assertNotPrinted(out, "删除选中的");
    }

    @Test
    public void previewPageShowsThePersonTheAssignmentTheLabourRelationAndTheFileStatus() throws IOException {
        List<String> out = run(script("adjfile-preview.script"));
        assertPrinted(out, "hidden [], disabled", "name.setText = Alice", "empnumber.setText = E001", "gender.setUrl = /icons/pc/label/male.png",
            "countryname.setText = China", "company.setText = Company", "adminorg.setText = Dept", "job.setText = Engineer",
            "position.setText = Developer", "joblevel.setText = Level 3", "jobgrade.setText = Grade 2", "laborreltype.setText = Full-time",
            "laborrelstatus.setText = Active", "orgname.setText = HQ", "countryname1.setText = China", "empgroupname.setText = Staff",
            "adjfiletype.setText = 主任职", "name=已审核");
    }

    @Test
    public void deletePopUpAsksForTheSelectedCurrentRecordsOfTheChosenItemAndRunsTheDeleteOnYes() throws IOException {
        List<String> out = run(script("adjfile-delete.script"));
        // The first op with no selection only tips. After row 101 is selected, the confirm counts
        // one record, the delete runs on yes and the popup closes.
        assertPrinted(out, "tip: 请选择要执行的数据。", "row 0: number=, standarditem=Base salary, amount=5000", "1 rows, selected []",
            "selected [101]", "[hcdm_adjfileinfodel] confirm (OKCancel): 删除选中的1条记录后将无法恢复", "[hcdm_adjfileinfodel] op donothing_del done",
            "[hcdm_adjfileinfodel] closed");
        // The script's records with these amounts belong to another item or version, so they must
        // stay out of the popup's list.
        assertNotPrinted(out, "amount=4000");
        assertNotPrinted(out, "amount=800");
    }

    @Test
    public void sideBarHidesRelatedPagesTheUserMayNotViewRefusesTheirClickAndOpensTheOthersWithTheFileSummary() throws IOException {
        // Taking away the view right on the file form makes the side bar hide the related-page
        // entry relateinfo1. A click on that page is then expected to be refused.
        PermissionServiceHelper.revoke("hcdm_adjfileinfo", "47150e89000000ac");
        try {
            List<String> out = run(script("adjfile-sidebar-relate.script"));
            assertPrinted(out, "[hcdm_filerightpage] hidden [relateinfo1]", "show form hcdm_adjfilesidemullist (ADDNEW) {\"currentRelatePage\":"
                + "\"hcdm_salaryadjrecordview\"", "[hcdm_adjfilesidemullist] show form hcdm_adjfilepreview", "show form list of hcdm_salaryadjrecordview",
                "hidden [flexempty, relateinfo1]");
            // A second run that clicks the hidden page should throw. The fail call throws an
            // AssertionError, which is not a RuntimeException, so the catch below does not swallow
            // it.
            run(script("adjfile-sidebar-relate.script", "close", "click hcdm_adjfileinfoviewhis"));
            fail("a related page the user may not view opened");
        } catch (RuntimeException e) {
            // The message must name the missing view right, so an unrelated runtime failure does
            // not pass this test.
            assertTrue(e.getMessage(), e.getMessage().contains("无“查看”的操作权限"));
        } finally {
            // Runs even when an assertion fails, so the revoked right never leaks into other
            // tests.
            PermissionServiceHelper.restoreAll();
        }
    }

    @Test
    public void editPinsListTheHistoryVersionsByDateAndTheFileVersionsWhoseDeleteRunsOnTheirList() throws IOException {
        List<String> out = run(script("adjfile-sidebar-pins.script"));
        // History lists are newest first, and only the 2023-01-01 list, the last one, has
        // LAST_FLEX true. After the single file version is deleted from its list, the side list
        // view switches to the empty page, and a later delete with nothing selected only tips.
        assertPrinted(out, "show form list of hcdm_salaryadjrecord {\"key_custom_param_fileid\":\"12\",\"bsed\":\"2024-01-01\",\"LAST_FLEX\":false}",
            "\"bsed\":\"2023-01-01\",\"LAST_FLEX\":true}", "name=2024-01-01", "name=2023-01-01", "[hcdm_adjfilesidelistview] show form list of hcdm_adjfileinfo",
            "hidden [flexempty]", "row 0: number=F001", "1 rows", "[hcdm_adjfileinfo list] op donothing_delete done",
            "[hcdm_adjfilesidelistview] show form hcdm_emptypage", "hidden [flexlist]", "[hcdm_adjfilesidelistview] tip: 请选择要执行的数据。");
    }

    @Test
    public void importStartPageDownloadsTheTemplateAndImportsTheUploadedFile() {
        // No data lines are loaded, so the uploaded row's employee E404 cannot be found and the
        // import stores nothing.
        List<String> out = run("open bos_list {\"billFormId\":\"hcdm_adjfileinfo\"}", "op donothing_bar_import", "show",
            "click btndownload", "click btnok", "close",
            "import upload [[\"person.number\",\"biznumber\",\"org.number\"],[\"E404\",\"BIZ9\",\"ORG1\"]]");
        // Row 2 is the first data row after the key row.
        assertPrinted(out, "show form hcdm_adjfileimptstart", "hidden [filepanel], disabled [keyfields]",
            "show form bos_downloadtemplate", "[bos_downloadtemplate] download: ", "_hcdm_adjfileinfo_",
            "show form bos_importing", "\"Type\":\"new\"", "import row 2: ", "import done: 1 read, 0 stored, 1 failed");
    }

    @Test
    public void recordImportStoresTheRowsOfAFileAsConsecutiveVersionsAndReportsUnknownEmployeesAndFiles() {
        // Record import keys span two entities: the file's employee number, and the record's file
        // number, item, amount and start date.
        String keys = "[\"hcdm_adjfileinfo.employee.empnumber\",\"hcdm_salaryadjrecord.salaryadjfile.number\","
            + "\"hcdm_salaryadjrecord.standarditem.number\",\"hcdm_salaryadjrecord.amount\",\"hcdm_salaryadjrecord.bsed\"]";
        // Without PEOPLE the ids restart: person 1, employee 2, file F001 3 and item BASE 4, so
        // stored records show adjfilevid=3. The second row has no employee and continues the first
        // row's bill, so four data rows make three bills.
        List<String> out = run("data hrpi_person {\"number\":\"P1\",\"name\":\"Alice\"}",
            "data hrpi_employee {\"number\":\"E001\",\"empnumber\":\"E001\",\"person\":1,\"iscurrentversion\":true}",
            "data hcdm_adjfileinfo {\"number\":\"F001\",\"person\":1,\"employee\":2,\"status\":\"C\",\"iscurrentversion\":true}",
            "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
            "import hcdm_decadjrecordimport [" + keys + ",[\"E001\",\"F001\",\"BASE\",5000,\"2024-01-01\"],"
                + "[null,\"F001\",\"BASE\",6000,\"2024-07-01\"],[\"E404\",\"F001\",\"BASE\",7000,\"2024-01-01\"],"
                + "[\"E001\",\"F999\",\"BASE\",8000,\"2024-01-01\"]]");
        // The two F001 records become consecutive versions: the 5000 record ends on 2024-06-30,
        // the day before the 6000 record starts, and the latest record stays open until
        // 2999-12-31. Rows 4 and 5 fail on the unknown employee and the unknown file.
        assertPrinted(out, "3 bills read", "import row 4: 工号E404：该人员在系统中不存在，请调整。",
            "import row 5: 定调薪档案编号F999在系统中不存在，请调整。",
            "salaryadjfile=F001, adjfilevid=3, standarditem=BASE, amount=5000,", "bsed=2024-01-01, bsled=2024-06-30, datastatus=1",
            "amount=6000,", "bsed=2024-07-01, bsled=2999-12-31", "import done: 3 bills read, 2 stored, 2 failed");
    }

    @Test
    public void coefficientImportStoresRowsOfPermittedTablesAndDropsTheOthersWithTheirMessages() {
        // Ids follow the data lines: the division is 1, CT01 2 and CT03 3, so the stored
        // coefficient C10 takes id 4.
        List<String> out = run("data bd_admindivision {\"number\":\"GD\",\"name\":\"Guangdong\"}",
            "data hcdm_coefficienttab {\"number\":\"CT01\",\"name\":\"Region\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"1\"}",
            "data hcdm_coefficienttab {\"number\":\"CT03\",\"name\":\"Org\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"2\"}",
            "open bos_list {\"billFormId\":\"hcdm_coefficient\"}", "op importdata",
            "import hcdm_coefficient " + COEFFICIENT_ROWS, "show");
        assertPrinted(out, "import import", "4 rows read",
            "import row 3: 薪酬标准系数表数据不存在或者无薪酬标准系数表权限。",
            "import row 4: 请填写行政组织编码或名称。",
            "import row 5: 请填写行政区划编码或名称。",
            "import stored hcdm_coefficient id=4 number=C10",
            "import done: 4 read, 1 stored, 3 failed",
            "number=C10");
        // The failed row C11 must not reach the list shown after the import.
        assertNotPrinted(out, "number=C11");
    }
    @Test
    public void recordSectionListsTheFileRecordsAndItsButtonsOpenTheRevisionDeleteAndRevisionRecordPages() throws IOException {
        List<String> out = run(script("adjfile-records.script"));
        // The tip is asserted twice because two buttons run with nothing selected. Revising with
        // both rows selected passes ids 18 and 17 in list order, and the later pages show only the
        // record left after the delete.
        assertPrinted(out, "row 0: number=CAND-001, standarditem=Bonus, amount=800", "row 1: number=ADJ-001, standarditem=Base salary",
            "2 rows", "[hcdm_salaryadjrecordview list] tip: 请选择要执行的数据。", "[hcdm_salaryadjrecordview list] tip: 请选择要执行的数据。",
            "show form hcdm_revision (EDIT) {\"type\":\"revise\",\"key_custom_param_fileid\":\"12\",\"ids\":[18,17]",
            "show form hcdm_adjfileinfodel (ADDNEW)", "\"id\":18}", "row 0: number=CAND-001, standarditem=Bonus", "1 rows",
            "show form hcdm_revision (ADDNEW) {\"type\":\"addnew\",\"key_custom_param_fileid\":\"12\"",
            "show form list of hcdm_revisionrecord {\"adjFileIdList\":[12]}", "show form hcdm_singlecandsetsalappl (VIEW)", "pkId=16");
    }

    @Test
    public void sideBarListsShowTheirDateLabelAndOpenTheSourceBillOfARecord() throws IOException {
        List<String> out = run(script("adjfile-sidebar-lists.script"));
        // Each side list prints its own date label above its rows. The source-bill link of a
        // record opens its bill in VIEW state with the adjrecordview data source.
        assertPrinted(out, "labelap.setText = 2024-07-01", "row 0: number=ADJ-001, standarditem=Base salary, amount=6000",
            "labelap.setText = 2024-01-01", "flexpanelap2.metadata = {s={m={b=0px, l=20px, t=8px}}}", "row 0: number=CAND-001",
            "show form hcdm_singlecandsetsalappl (VIEW) {\"datasource\":\"adjrecordview\"} pkId=15");
    }

    @Test
    public void sourceBillLinkWithoutViewRightIsRefused() throws IOException {
        // Runs the same script as the previous test but without the view right on the source bill
        // form, so the link click must end in an error and open no bill.
        PermissionServiceHelper.revoke("hcdm_singlecandsetsalappl", "47150e89000000ac");
        try {
            List<String> out = run(script("adjfile-sidebar-lists.script"));
            assertPrinted(out, "[hcdm_salaryadjrecordview list] error: 无“");
            assertNotPrinted(out, "show form hcdm_singlecandsetsalappl");
        } finally {
            PermissionServiceHelper.restoreAll();
        }
    }

    @Test
    public void savingAFileRefusesASecondFileOfTheAssignmentAnEndBeforeTheStartAndAStartAfterTheFirstRecord() throws IOException {
        List<String> out = run(script("adjfile-save.script"));
        // The first save repeats an existing assignment's file and the second has its end before
        // its start; both are cancelled. A valid save then stores id 17. The save after audit is
        // refused while its start falls after the first record's start, and once that is corrected
        // it stores id 18 as a version of file 12.
        assertPrinted(out, "tip: 该任职在当前薪酬管理组织、薪酬管理属地和薪酬体系下已存在定调薪档案F001，不能重复新增。", "op save cancelled",
            "tip: 档案失效日期不能早于档案生效日期。", "op save: saved [17]", "row 1: ", "stdscm=Scheme, status=A", "2 rows",
            "tip: 档案生效日期不能晚于定调薪信息的最早生效日期2024-02-01。", "op saveafteraudit cancelled", "op saveafteraudit: saved [18], a version of 12");
    }

    @Test
    public void listShowsCurrentVersionsAndTheHistoryListTheOldOnes() throws IOException {
        List<String> out = run(script("adjfile-list-current.script"));
        // The main list shows two current files. The history list shows the one old version of
        // F001, whose stdscm is null.
        assertPrinted(out, "row 0: number=F001, person.name=Alice, org=HQ, country=China, stdscm=Scheme, status=C",
            "row 1: number=F002", "2 rows", "row 0: number=F001, person.name=Alice, org=HQ, country=China, stdscm=null", "1 rows");
    }

    @Test
    public void emptySectionsNewLinkOpensTheRevisionPageOfTheFileWithItsTip() throws IOException {
        List<String> out = run(script("adjfile-nullpage-addnew.script"));
        // The empty record section shows one card text, and its new link opens the revision page
        // with the file's tip. After that the card text changes and the dot and new labels are
        // hidden.
        assertPrinted(out, "cardname.setText = 暂无定调薪信息", "show form hcdm_revision (ADDNEW) {\"type\":\"addnew\",\"key_custom_param_fileid\":\"12\","
            + "\"tipsvisible\":true,\"tipscontent\":\"Add one row per salary item.\",\"tipsno\":\"TIP1\"}",
            "cardname.setText = 无定调薪信息", "hidden [dotlabel, newlabel]");
    }

    @Test
    public void reImportNumbersAfterTheStoredFilesFindsThePrimaryAssignmentsFileAndStoresANewVersionByNumber() throws IOException {
        // Import numbers are IMP, then the current day in yyyyMMdd form, then a five-digit
        // sequence, so the expected numbers must be built from today's date.
        String prefix = "IMP" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        List<String> out = run(script("adjfile-reimport.script"));
        // The second row is refused because the person's primary assignment already has a file and
        // the row gives no file number. Rows that give number F001 store new versions 17 and 18
        // under that number, and the list ends with three rows.
        assertPrinted(out, "number=" + prefix + "00001", "import row 2: 工号E001：Alice的定调薪档案已存在系统中，若需更新，请填写档案编号。",
            "number=" + prefix + "00002", "import done: 2 read, 1 stored, 1 failed", "id=17 number=F001", "id=18 number=F001",
            "row 2: number=F001", "3 rows");
    }

    @Test
    public void updateImportByNumberKeepsTheDraftFileCurrentAndRefusesANumberNoFileHas() throws IOException {
        String prefix = "IMP" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        String[] lines = script("adjfile-update-import.script");
        for (int i = 0; i < lines.length; i++) {
            // The script holds a fixed dated prefix. Replacing it with today's lets the script's
            // numbers match the numbers the import generates today.
            lines[i] = lines[i].replace("IMP20261212", prefix);
        }
        List<String> out = run(lines);
        // The first import stores two files. The update import then finds draft file 14 by number
        // and keeps it the current version with the new start date, and it refuses row 3, whose
        // number matches no file.
        assertPrinted(out, "import done: 2 read, 2 stored, 0 failed", "bsed = 2024-02-01",
            "import row 3: 工号E001：Alice的定调薪档案编号填写不正确，请确认并调整。", "import stored hcdm_adjfileinfo id=14",
            "import done: 2 read, 1 stored, 1 failed", "row 0: number=" + prefix + "00001", "row 1: number=" + prefix + "00002",
            "2 rows", "pkId=14", "boid = 14", "iscurrentversion = true", "bsed = 2024-05-01", "datasource = 1");
    }

    @Test
    public void examplePageShowsItsPromptsWithFullPictureAddresses() throws IOException {
        List<String> out = run(script("adjfile-example.script"));
        // Relative picture addresses in the prompts come out as full addresses, with both quote
        // styles kept.
        assertPrinted(out, "hintap.setContent.1 = See <img src=\"http://localhost/ierp/img/steps.png\"> and <img src='http://localhost/ierp/pics/a.JPG' alt=x>",
            "hintap.setContent.2 = Fill the scheme first.");
        // A prompt that belongs to another page must not be shown.
        assertNotPrinted(out, "Not this page's.");
    }

    @Test
    public void partFieldPageTakesTheFileAndItsStatusOnSaveAndRefusesAFileThatIsGone() throws IOException {
        List<String> out = run(script("adjfile-partfield.script"));
        // Saving the part-field page takes the file and its status B. When the file is gone, a
        // second save fails with an error and is cancelled.
        assertPrinted(out, "salaryadjfile = 3(F002)", "op save: saved [4]", "status = B", "error: 该档案已经被删除。", "op save cancelled");
    }

    @Test
    public void eachUploadIsCheckedOnItsOwnSoAWellNamedFileAfterABadOneGivesNoTip() throws IOException {
        List<String> out = run(script("upload-offline-confirm.script"));
        assertPrinted(out, "upload attachmentpanel: [Scan 001.pdf]", "tip: 附件匹配人员失败", "upload attachmentpanel: [Han Mei_E002.pdf]",
            "bindData = [{name=Han Mei_E002.pdf");
        // Only the output after the second upload is checked, so the failure tip from the first
        // upload does not count. If that upload line is absent, indexOf gives -1 and subList
        // throws, which also fails the test.
        assertNotPrinted(out.subList(out.indexOf("[hcdm_offlineconfirm] upload attachmentpanel: [Han Mei_E002.pdf]"), out.size()), "附件匹配人员失败");
    }
    @Test
    public void relatedPageDeletesAnEffectiveRecordOnYesAndRefusesAnAbandonedOne() throws IOException {
        List<String> out = run(script("adjfile-sidebar-delete.script"));
        // An abandoned record is refused with an error. An effective one is deleted after the
        // confirm, and the list is then rebuilt with the 4000 record alone.
        assertPrinted(out, "error: 只能删除数据版本状态为生效中、待生效、已失效的数据。", "confirm (OKCancel): 删除选中的1条记录后将无法恢复",
            "[hcdm_adjfilesidemullist] success: 删除成功。", "\"LAST_FLEX\":true,\"bsed\":\"2023-01-01\"}", "row 0: number=, standarditem=Base salary, amount=4000",
            "1 rows");
        // Checks only the output after the success message, so the 5000 record shown before the
        // delete does not count.
        assertNotPrinted(out.subList(out.indexOf("[hcdm_adjfilesidemullist] success: 删除成功。"), out.size()), "amount=5000");
    }

    @Test
    public void importedRecordsAreCurrentVersionsSoTheEditPinListsOnlyTheOldVersion() throws IOException {
        List<String> out = run(script("decadjrecord-current.script"));
        // Imported records are stored as current versions (iscurrentversion=true). The edit pin
        // lists only the older version, dated 2025-09-01, where row 10 is selected.
        assertPrinted(out, "import row 5: 定调薪档案编号F404在系统中不存在，请调整。", "boid=8, iscurrentversion=true",
            "amount=1000, relpersonid=0, bsed=2025-09-01, bsled=2999-12-31", "import done: 2 bills read, 3 stored, 1 failed",
            "show form list of hcdm_salaryadjrecord {\"key_custom_param_fileid\":\"3\",\"bsed\":\"2025-09-01\",\"LAST_FLEX\":true}",
            "row 0: standarditem=Base salary, amount=950, bsed=2025-09-01", "1 rows", "selected [10]",
            "row 0: number=, standarditem=Base salary, amount=1000, bsed=2025-09-01", "amount=800, bsed=2025-01-01, bsled=2025-08-31");
        // Splits the output at the moment the edit pin closes. Before that, no 2025-01-01 list may
        // show; after it, the 950 record must not appear again.
        int closed = out.indexOf("[hcdm_adjfilesidemuledit] closed");
        assertNotPrinted(out.subList(0, closed), "\"bsed\":\"2025-01-01\"");
        assertNotPrinted(out.subList(closed, out.size()), "amount=950");
    }

    @Test
    public void positionLookupAsksBeforeAnotherAssignmentAndOnOkRefillsTheFileFromIt() throws IOException {
        List<String> out = run(script("position-lookup.script"));
        // The first F7 on position is cancelled. Each later pick of a position on another
        // assignment asks before switching, and on OK it refills depemp, empposorgrel, adminorg
        // and bsed from that assignment.
        assertPrinted(out, "f7 position cancelled", "position = 6(POS-REP)", "confirm (OKCancel): 更改人员", "depemp = 10(BIZ71)",
            "confirm (OKCancel): 更改人员", "depemp = 12(BIZ72)", "empposorgrel = 13(BIZ72)", "adminorg = 5(AO-OPS)",
            "position = 7(POS-LEAD)", "bsed = 2025-02-01");
    }

    @Test
    public void recordImportFromTheFileListWithoutTheImportRightIsCancelled() {
        // Taking away this import right on the file form must stop the record import started from
        // the file list.
        PermissionServiceHelper.revoke("hcdm_adjfileinfo", "HRQXX2610");
        try {
            List<String> out = run("open bos_list {\"billFormId\":\"hcdm_adjfileinfo\"}", "op record_importdata_hr");
            assertPrinted(out, "error: 无“定调薪信息”的“导入”权限，请联系管理员。", "op record_importdata_hr cancelled");
        } finally {
            PermissionServiceHelper.restoreAll();
        }
    }

    @Test
    public void revisionRecordsOfTheRecordSectionDoNotOpenWithoutTheirRight() throws IOException {
        // Taking away this right on the file form must stop the revision-record page from opening
        // out of the record section.
        PermissionServiceHelper.revoke("hcdm_adjfileinfo", "3V77=9Q718L7");
        try {
            String[] lines = script("adjfile-records.script");
            // The script is cut just after the click, so the run ends on the refused click and no
            // later line runs. If the line were missing, indexOf would give -1 and copyOf would
            // give an empty script.
            int click = Arrays.asList(lines).indexOf("in hsbp_nosearch_list_inh click revisionrecordview");
            List<String> out = run(Arrays.copyOf(lines, click + 1));
            assertPrinted(out, "error: 无“定调薪档案”的“查看修订记录”权限，请联系管理员。");
            assertNotPrinted(out, "show form list of hcdm_revisionrecord");
        } finally {
            PermissionServiceHelper.restoreAll();
        }
    }

    @Test
    public void fileImportReportsAnOrgIdThatIsNoNumberAndFindsARowGivenByPersonNameNextToOneGivenByNumber() {
        // Bob's person, employee, depemp and empposorgrel take ids 12 to 15 after PEOPLE, so the
        // stored file takes id 16. Row 2 gives org.id "x1", which is no id. Row 3 gives the person
        // by name alone, next to a row that gives it by number.
        List<String> out = run(with(PEOPLE, "data hrpi_person {\"number\":\"P2\",\"name\":\"Bob\"}",
            "data hrpi_employee {\"number\":\"E002\",\"empnumber\":\"E002\",\"person\":12,\"iscurrentversion\":true}",
            "data hrpi_depemp {\"number\":\"BIZ2\",\"employee\":13,\"person\":12,\"adminorg\":7,\"iscurrentversion\":true}",
            "data hrpi_empposorgrel {\"number\":\"BIZ2\",\"employee\":13,\"person\":12,\"depemp\":14,\"adminorg\":7,\"isprimary\":\"1\","
                + "\"datastatus\":\"1\",\"startdate\":\"2024-01-01\",\"iscurrentversion\":true}",
            "import hcdm_adjfileinfo [[\"person.number\",\"person.name\",\"biznumber\",\"org.id\",\"country.number\",\"stdscm.number\","
                + "\"empgroup.name\",\"depcytype.name\",\"bsed\"],[\"E001\",null,\"BIZ1\",\"x1\",\"CN\",\"SCM1\",\"Staff\",\"Local\",\"2024-02-01\"],"
                + "[null,\"Bob\",\"BIZ2\",\"1\",\"CN\",\"SCM1\",\"Staff\",\"Local\",\"2024-02-01\"]]"));
        // Only Bob's row is stored. Alice's row fails on the org id before anything of hers is
        // saved.
        assertPrinted(out, "2 rows read", "import row 2: “org”按ID匹配不存在或者不符合字段筛选条件，请调整。",
            "import stored hcdm_adjfileinfo id=16", "import done: 2 read, 1 stored, 1 failed");
    }
}
