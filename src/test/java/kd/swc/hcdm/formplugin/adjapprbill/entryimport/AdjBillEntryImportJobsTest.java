/*
 * Drives the import of an adjustment bill's detail entries (template download, upload, background
 * task, progress page) and the list import pages of adjustment files and business data. The
 * written workbooks are then opened with POI to check headers, notes and the error of each refused
 * row. BILL builds bill 18 with one person and ends by opening the bill and starting its import,
 * and most tests append their clicks and uploads to it. One test leaves the pages and feeds the
 * last background task's data straight into the import helpers, to validate and then convert a
 * row. lastDownload and errors read the files whose paths were printed after "download: ".
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;

/** The import of a bill's detail entries (start page, background task, progress page) and an import's process page. */
public class AdjBillEntryImportJobsTest {
    /** A bill (id 18) with one adjustment person whose file F001 belongs to employee E001. */
    private static final String[] BILL = {
        "data bos_org {\"number\":\"ORG1\",\"name\":\"Head office\"}",
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\",\"amtprecision\":2}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":2}",
        "data hsbs_calfrequency {\"number\":\"M\",\"name\":\"Monthly\"}",
        "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"Staff structure\",\"country\":2,\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"standarditem\":4}]}",
        "data hcdm_salarygradeentrytodb {\"number\":\"G1\",\"name\":\"G1\",\"salarystandardid\":9,\"entryseq\":1}",
        "data hcdm_rankgradeentrytodb {\"number\":\"R1\",\"name\":\"Min\",\"salarystandardid\":9,\"entryseq\":1}",
        "data hcdm_salarystandard {\"number\":\"STD01\",\"name\":\"Base table\",\"country\":2,\"currency\":3,\"frequency\":5,\"status\":\"C\",\"enable\":\"1\",\"isusesalaryrank\":true,\"firstbsed\":\"2024-01-01\",\"bsed\":\"2024-01-01\",\"salarystditem\":[{\"salaryitem\":4,\"itemidentity\":4,\"itemindex\":1,\"itemisusesalaryrank\":true}],\"salarygrade\":[{\"gradeidentity\":7,\"gradename\":\"G1\",\"gradeindex\":1}],\"salaryrank\":[{\"rankidentity\":8,\"rankname\":\"Min\",\"rankindex\":1}],\"salarystddata_a\":[{\"dataitem\":4,\"datagrade\":7,\"datarank\":8,\"datamin\":5000,\"datamiddle\":6000,\"datamax\":7000}]}",
        "data hcdm_stdscm {\"number\":\"SCM1\",\"name\":\"Scheme one\",\"country\":2,\"bsed\":\"2024-01-01\",\"status\":\"C\",\"enable\":\"1\",\"salaystructure\":[6],\"entryentity\":[{\"salstructurent\":6,\"standarditem\":4,\"salarystandard\":9,\"ismatchgraderank\":\"1\",\"matchstrategy\":\"1\",\"excesscontrol\":\"1\"}]}",
        "data hsbs_salaryadjustrsn {\"number\":\"R01\",\"name\":\"Annual raise\",\"attributiontype\":\"2\"}",
        "data hcdm_adjdetailfield {\"number\":\"amount\",\"name\":\"Amount\",\"fieldnumber\":\"amount\"}",
        "data hcdm_adjfieldcfg {\"number\":\"CFG1\",\"name\":\"Fields\",\"attributiontype\":\"2\",\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"adjdetailfield\":12}]}",
        "data hrpi_person {\"number\":\"P001\",\"name\":\"Li Lei\"}",
        "data hrpi_employee {\"number\":\"E001\",\"name\":\"Li Lei\",\"empnumber\":\"E001\",\"person\":14,\"iscurrentversion\":true}",
        "data hcdm_adjfileinfo {\"number\":\"F001\",\"name\":\"Li Lei\",\"person\":14,\"employee\":15,\"stdscm\":10,\"salaystructure\":6,\"org\":1,\"country\":2,\"status\":\"C\",\"enable\":\"1\",\"iscurrentversion\":true,\"firstbsed\":\"2024-01-01\"}",
        "data hcdm_salaryadjscm {\"number\":\"ASC1\",\"name\":\"Adjust scheme\",\"country\":2,\"isapprwf\":true,\"status\":\"C\",\"enable\":\"1\"}",
        "data hcdm_adjapprbill {\"billno\":\"ADJ-001\",\"billname\":\"Raise 2026\",\"org\":1,\"country\":2,\"salaryadjrsn\":11,\"adjfieldcfg\":13,\"salaryadjscm\":17,\"stditem\":[4],\"currency\":3,\"exctable\":19,\"effectivedate\":\"2026-01-01\",\"exchangeratedate\":\"2026-01-01\",\"caltype\":\"3\",\"billstatus\":\"A\",\"auditstatus\":\"A\"}",
        "data bd_exratetable {\"number\":\"ER01\",\"name\":\"Standard rates\"}",
        "data hcdm_adjapprperson {\"adjapprbill\":18,\"adjfile\":16,\"name\":\"Li Lei\",\"number\":\"E001\",\"person\":14,\"employee\":15,\"salarystructure\":6,\"stdscm\":10,\"entryentity\":[{\"seq\":1,\"standarditem\":4,\"salbsed\":\"2026-01-01\",\"calctype\":\"3\",\"salarystd\":9,\"currency\":3,\"frequency\":5,\"grade\":7,\"rank\":8,\"amount\":5000}]}",
        "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_import"};

    /**
     * A template row for employee E001 that matches BILL's data by name: item Base pay, table Base
     * table, grade G1, rank Min, and an amount of 5500 that lies within the table's 5000 to 7000.
     */
    private static final String GOOD_ROW = "{\"dy_number\":\"E001\",\"dy_standarditem\":\"Base pay\",\"dy_salbsed\":\"2026-01-01\","
        + "\"dy_calctype\":\"Grade and rank\",\"dy_salarystd\":\"Base table\",\"dy_currency\":\"Yuan\","
        + "\"dy_frequency\":\"Monthly\",\"dy_grade\":\"G1\",\"dy_rank\":\"Min\",\"dy_amount\":\"5500\"}";

    @Test
    public void theImportRunsAsATaskAndWritesEachRowsErrorIntoTheFileOfFailedRows() throws IOException {
        // Three rows are uploaded: the good row, an unknown employee E009, and a row whose
        // calctype is "Monthly", which is not a calculation type.
        List<String> out = run(with(BILL, "click btndownload", "upload btnupload download [" + GOOD_ROW
            + ",{\"dy_number\":\"E009\",\"dy_standarditem\":\"Base pay\",\"dy_calctype\":\"Grade and rank\",\"dy_amount\":\"100\"}"
            + ",{\"dy_number\":\"E001\",\"dy_standarditem\":\"Base pay\",\"dy_calctype\":\"Monthly\"}]",
            "show filename", "click btnok", "task", "show totallabel", "show success", "show fail", "click faildetailhyper",
            "close", "task click", "show fail"));
        // All three rows fail (3 total, 0 succeeded). Clicking the failed-row link downloads a
        // file, and clicking the task reopens the progress page as an ended task with the same
        // count.
        assertPrinted(out, "download: ", "upload btnupload: [数据模板_调薪模板.xlsx]", "filename = 数据模板_调薪模板.xlsx",
            "show form hcdm_adjentryimpprogress", "\"taskId\":\"task", "progress progressbarap: 100%",
            "(swc_hcdm_adjentryimport, 调薪模板): progress 100, status COMPLETED, ended",
            "totallabel.setText = 3", "success.setText = 0", "fail.setText = 3", "download: ", "clicked",
            "show form hcdm_adjentryimpprogress (ADDNEW) {\"isTaskEnd\":\"true\",\"taskId\":\"task", "fail.setText = 3");
        // the licence check refuses the good row; the others have errors of their own, naming the field
        assertEquals(java.util.Arrays.asList("定调薪档案“F001”的人员超出许可数量（0），不能使用。", "工号E009：该人员在系统中不存在，请调整。",
            "calctype不存在或者不符合字段筛选条件,请调整。"), errors(lastDownload(out)));
    }

    @Test
    public void theTemplateNamesEachColumnInTheHeaderRowTheImportReadsWithItsNote() throws IOException {
        List<String> out = run(with(BILL, "click btndownload"));
        try (InputStream in = new FileInputStream(lastDownload(out)); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Stays -1 if no header cell holds the key; otherwise it takes the column of the last
            // match.
            int calcType = -1;
            // The third row of the sheet (index 2) holds the field keys the import reads.
            for (org.apache.poi.ss.usermodel.Cell key : sheet.getRow(2)) {
                calcType = "dy_calctype".equals(key.getStringCellValue()) ? key.getColumnIndex() : calcType;
            }
            // The fifth row (index 4) holds the captions, where a leading * marks a required
            // column, and the calctype caption carries the note as a cell comment.
            assertEquals("*calctype", sheet.getRow(4).getCell(calcType).getStringCellValue());
            assertEquals("若选择比例则建议调幅、实际调幅填写比例即可，金额部分将自动计算，反之同理。",
                sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(4, calcType)).getString().getString());
        }
    }

    @Test
    public void behindTheLicenceCheckAGoodRowOfTheTemplateBecomesTheAdjustmentPersonsDetail() {
        run(with(BILL, "click btndownload", "upload btnupload download [" + GOOD_ROW + "]", "click btnok"));
        HRBackgroundTaskHelper tasks = HRBackgroundTaskHelper.getInstance();
        // The custom data of the task started by the upload carries the import's settings and its
        // serialized properties.
        Map<String, Object> param = tasks.getTaskResult(tasks.lastTaskId()).getCustomData();
        AdjBillEntryImpConfig conf = new AdjBillEntryImpConfig(param);
        // Reads the uploaded workbook into head rows and a queue of data rows held by conf.
        AdjBillEntryBizHelper.asyncResolveExcel(conf);
        List<Map<Integer, String>> rows = new ArrayList<>(conf.getDataQueues());
        Map<String, Integer> colKeyIndexMap = new LinkedHashMap<>();
        // The first head row maps column index to field key; reversing it gives the key-to-column
        // map the validation needs.
        conf.getDataHead().get(0).forEach((index, key) -> colKeyIndexMap.put(key, index));
        DataEntityPropertyCollection properties = SerializationUtils.deSerializeFromBase64(String.valueOf(param.get("property")));
        AdjBillEntryBizHelper.validateBizData("2", conf, rows, colKeyIndexMap, properties);
        // The licence error is kept under key 5, the same first data row index that errors() reads
        // from.
        assertEquals("[定调薪档案“F001”的人员超出许可数量（0），不能使用。]", String.valueOf(conf.getHandler().getLogCache().get(5)));
        // past the licence: the row's standard table is matched, and its columns go onto the person's detail entry
        conf.getHandler().getLogCache().clear();
        MatchStdTableWithAdjFileParam match = new MatchStdTableWithAdjFileParam();
        // Ids from BILL: adjustment file F001 is 16, standard item Base pay is 4, and the date is
        // the row's start date.
        match.setAdjFileId(16L);
        match.setStdItemId(4L);
        match.setBsed(java.sql.Date.valueOf("2026-01-01"));
        // The match result stands in for the match the licence failure stopped, so convertData has
        // a standard table for the row.
        conf.setStdTableMatchResult(AdjBillEntryImpHelper.getMatchStdResult(java.util.Collections.singletonList(match)));
        List<DynamicObject> persons = AdjBillEntryBizHelper.convertData(conf, rows, properties);
        DynamicObject entry = persons.get(0).getDynamicObjectCollection("entryentity").get(0);
        // compareTo ignores scale, so a stored 5500.00 still equals 5500.
        assertEquals(0, new java.math.BigDecimal("5500").compareTo(entry.getBigDecimal("amount")));
        assertEquals("Base pay", entry.getString("standarditem.name"));
    }

    @Test
    public void theTemplateAndTheRefusedRowsNameTheFieldsByTheCaptionsOfTheGridsColumns() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/import-captions.script"));
        assertPrinted(out, "error: 请上传数据文件后操作。", "progress 100, status COMPLETED, ended", "fail.setText = 3");
        // findFirst takes the template from the start page, whereas lastDownload would return the
        // file of failed rows written later.
        String template = out.stream().filter(l -> l.contains("[hcdm_entryimportstart] download: ")).findFirst().get();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(template.substring(template.indexOf("download: ") + 10)))) {
            Row captions = workbook.getSheetAt(0).getRow(4);
            // The template's captions come from the grid's columns, and required ones are prefixed
            // with *.
            assertEquals("[调整后金额, *计算方式, 币种]", java.util.Arrays.asList(captions.getCell(0).getStringCellValue(),
                captions.getCell(1).getStringCellValue(), captions.getCell(2).getStringCellValue()).toString());
        }
        // Errors name fields by caption where the grid has one; actualamount, which appears in the
        // error by its key, has none.
        assertEquals(java.util.Arrays.asList("定调薪档案“F201”的人员超出许可数量（0），不能使用。", "必填项：计算方式未填写",
            "必填项：actualamount未填写;币种不存在或者不符合字段筛选条件,请调整。"), errors(lastDownload(out)));
    }

    @Test
    public void importingNeedsAnUploadedFileThatIsTheTemplate() {
        List<String> out = run(with(BILL, "click btnok", "upload btnupload notes.xlsx", "click btnok"));
        // Confirming without a file is refused, and so is a file that is not the template, so no
        // progress page opens.
        assertPrinted(out, "error: 请上传数据文件后操作。", "upload btnupload: [notes.xlsx]", "error: 上传失败，导入模板格式错误。",
            "error: 请上传数据文件后操作。");
        assertNotPrinted(out, "show form hcdm_adjentryimpprogress");
    }

    @Test
    public void aListImportShowsItsCountsFailedRowsAndLogOnTheImportingPage() throws IOException {
        // Imports two unknown persons into the adjustment file list through the importing page.
        List<String> out = run("open bos_list {\"billFormId\":\"hcdm_adjfileinfo\"}", "op donothing_bar_import",
            "import upload [[\"person.number\",\"biznumber\"],[\"E404\",\"B1\"],[\"E405\",\"B2\"]]", "show rowcount",
            "show failed", "click btndetails", "click btnresult", "show importstatus");
        assertPrinted(out, "show form bos_importing", "progress progressbarap: 100%", "rowcount.setText = 2", "failed.setText = 2",
            "[bos_importing] download: ", "[hcdm_adjfileinfo list] show form bos_importlog (VIEW) {} pkId=1", "importstatus = 1");
        String missing = "薪酬管理属地,属地员工类别,薪酬管理组织,薪酬体系,薪酬管理人员组不存在或者不符合字段筛选条件，请调整。";
        // This file has its header in row 0, so errors are read from row 1, one per uploaded row.
        assertEquals(java.util.Arrays.asList(missing, missing), errors(lastDownload(out), 1));
    }

    @Test
    public void theImportingPageOffersNoFileWithoutFailedRowsAndItsConfirmRunsTheListsOperation() {
        List<String> out = run("open bos_list {\"billFormId\":\"hcdm_adjfileinfo\"}", "op donothing_bar_import",
            "import upload [[\"person.number\"]]", "show successall", "click btndetails", "close",
            "import upload [[\"person.number\"],[\"E404\"]]", "show failed", "click btnok");
        // With no failed rows there is no log to open. The confirm button runs the list's import
        // operation again and closes the importing page.
        assertPrinted(out, "successall.setText = 0", "error: 日志数据不存在。", "failed.setText = 1",
            "[hcdm_adjfileinfo list] show form hcdm_adjfileimptstart", "[hcdm_adjfileinfo list] op donothing_bar_import done",
            "[bos_importing] closed");
    }

    @Test
    public void aBusinessDataImportRefusesTheRowOfAnUnknownEmployee() throws IOException {
        List<String> out = run(file("scripts/adjconfirm/importprocess-bizdata.script"));
        // The row of unknown employee E009 is refused while the other row is stored, and BD011 is
        // never stored.
        assertPrinted(out, "import row 3: employee：E009 不存在。", "import stored hcdm_bizdata id=10 number=BD010",
            "import done: 2 read, 1 stored, 1 failed", "success.setText = 1", "failed.setText = 1");
        assertNotPrinted(out, "number=BD011");
    }

    /**
     * Returns the path of the last printed download, or null when nothing was downloaded; 10 is
     * the length of "download: ".
     */
    private static String lastDownload(List<String> out) {
        String path = null;
        for (String line : out) {
            if (line.contains("download: ")) {
                path = line.substring(line.indexOf("download: ") + 10);
            }
        }
        return path;
    }

    /** The error column (the last cell) of each data row of the file of failed rows. */
    private static List<String> errors(String path) throws IOException {
        // Data rows of the bill template start at index 5, below the key row (2) and the caption
        // row (4).
        return errors(path, 5);
    }

    /** The error column (the last cell) of each row from the first data row of the file of failed rows. */
    private static List<String> errors(String path, int firstRow) throws IOException {
        List<String> errors = new ArrayList<>();
        try (InputStream in = new FileInputStream(path); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                if (row.getRowNum() >= firstRow) {
                    // getLastCellNum is one past the last cell index, so subtracting one gives the
                    // error cell appended at the end of each row.
                    errors.add(row.getCell(row.getLastCellNum() - 1).getStringCellValue());
                }
            }
        }
        return errors;
    }
}
