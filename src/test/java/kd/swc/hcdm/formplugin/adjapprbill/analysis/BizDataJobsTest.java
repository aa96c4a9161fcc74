/*
 * Covers business data through host scripts: the list and its export, the edit form whose visible
 * value field follows the item's data type, the lookups for person, item and value, the person
 * dialog, the batch import and its template. Most tests run the fixture lines of bizdata.script
 * followed by their own commands. sheetRows opens the workbook whose path was printed last and
 * flattens a sheet into text lines, so template and export contents can be checked with
 * assertPrinted.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** Business data: the list, the edit form with its value fields and person selection, the batch import and its template. */
public class BizDataJobsTest {
    /**
     * Fixture lines shared by the tests in this class; the array is only passed to with, never
     * changed.
     */
    private static final String[] DATA = AdjDecisionJobsTest.data("bizdata.script");

    /** The rows of a sheet of the file whose download the forms printed last, cells joined by " | ". */
    static List<String> sheetRows(List<String> out, int sheet) throws IOException {
        // reduce keeps the last matching line, so the newest download wins when several files were
        // printed, and orElseThrow fails fast when nothing was downloaded.
        String line = out.stream().filter(l -> l.contains("download: ")).reduce((a, b) -> b).orElseThrow(IllegalStateException::new);
        List<String> rows = new ArrayList<>();
        // The path is everything after the marker; 10 is the length of "download: ".
        try (FileInputStream in = new FileInputStream(line.substring(line.indexOf("download: ") + 10));
            XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Row row : wb.getSheetAt(sheet)) {
                List<String> cells = new ArrayList<>();
                // POI iterates only cells that exist, so a blank cell in the middle of a row is
                // skipped rather than giving an empty field between separators.
                for (Cell cell : row) {
                    // DataFormatter gives the text as the sheet displays it, so numbers and dates
                    // compare as formatted strings.
                    cells.add(new DataFormatter().formatCellValue(cell));
                }
                rows.add(String.join(" | ", cells));
            }
        }
        return rows;
    }

    @Test
    public void listShowsEachValueAsItsItemShowsIt() {
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_bizdata\"}", "show"));
        // Each value appears in the form its item's type gives it: a decimal, a text value and a
        // date.
        assertPrinted(out, "row 0: number=BD001, person=Alice, bizitem=Performance score, value=81.25",
            "row 1: number=BD002, person=Alice, bizitem=Potential level, value=A",
            "row 2: number=BD003, person=Alice, bizitem=Joined, value=2024-01-01", "3 rows");
    }

    @Test
    public void newDataOfEachTypeIsListedAndExportedAsStored() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("scripts/analysis/bizdata-new.script"))) {
            // Lines starting with "#" are notes in the script and are not passed to the runner.
            if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        List<String> out = run(lines.toArray(new String[0]));
        // The value lookup offers the text item's values, and after a save the field is cleared.
        // The list and the exported file then show each row's value in its own type, for example a
        // percentage as 112.5%.
        assertPrinted(out, "f7 bizitement filters [bizitemid = 6] -> [Ready, Later]", "op save: saved [17]",
            "f7 bizitement filters [bizitemid = 6] -> [Ready, Later]", "bizitement = null",
            "row 0: number=N1, person=Zhang Wei, bizitem=Review score, value=81.25,",
            "row 1: number=N2, person=Wang Fang, bizitem=Quota reached, value=112.5%,",
            "row 2: number=N3, person=Zhang Wei, bizitem=Promotion stage, value=Later,",
            "row 3: number=N4, person=Wang Fang, bizitem=Reviewed on, value=2025-02-14,",
            "file row 1: N1 | Zhang Wei | Review score | 81.25 |", "file row 2: N2 | Wang Fang | Quota reached | 112.5% |",
            "file row 3: N3 | Zhang Wei | Promotion stage | Later |", "file row 4: N4 | Wang Fang | Reviewed on | 2025-02-14 |");
    }

    @Test
    public void intervalItemIsEnteredInTheTypedFieldOfItsDataType() {
        List<String> out = run(with(DATA, "open hcdm_bizdata {\"pkId\":12}", "show", "set bizitementdecimal 75.5", "show value",
            "set bizitem LEVEL", "show"));
        // For a decimal item, the other three value fields are hidden. After switching to LEVEL,
        // the value selection field is shown and the decimal field is hidden instead.
        assertPrinted(out, "hidden [bizitement, bizitementdate, bizitementtext]", "value = 75.5",
            "hidden [bizitementdate, bizitementdecimal, bizitementtext]");
    }

    @Test
    public void newRecordTakesPersonItemAndValueFromTheirSelectionsAndTheEntrySource() {
        List<String> out = run(with(DATA, "open hcdm_bizdata {\"status\":\"ADDNEW\"}", "f7 person", "select billlistap 0", "close",
            "set bizitemcategory PERF", "f7 bizitem", "close", "set bizitem LEVEL", "f7 bizitement", "select billlistap 0", "close",
            "set number BD004", "set bizdate 2024-12-31", "op save", "show", "close",
            "open bos_list {\"billFormId\":\"hcdm_bizdata\"}", "show"));
        // The person lookup opens on the file persons list. Items are limited to category 3 and
        // status C, values to item 5. The saved record takes person 9 and data source 7.
        assertPrinted(out, "show form list of hcdm_adjfileperson (lookup)", "f7 person cancelled",
            "f7 bizitem filters [(bizitemcategory in 3 AND status in 'C')] -> [SCORE, LEVEL, JOIN]",
            "f7 bizitement filters [bizitemid = 5] -> [A, B]", "op save: saved [15]", "person = 9(P001)",
            "bizdatasource = 7(1010_S)", "row 3: number=BD004, person=Alice, bizitem=Potential level, value=A");
    }

    @Test
    public void theItemAndValueLookupsOpenBeforeACategoryOrAnItemIsChosen() {
        List<String> out = run(with(DATA, "open hcdm_bizdata {\"status\":\"ADDNEW\"}", "f7 bizitement", "close", "f7 bizitem",
            "close"));
        // With no item chosen, the value lookup filters on item id 0 and finds nothing. With no
        // category, the item lookup keeps only the status filter.
        assertPrinted(out, "f7 bizitement filters [bizitemid = 0] -> []", "f7 bizitem filters [status in 'C'] -> [SCORE, LEVEL, JOIN]");
    }

    @Test
    public void saveWithoutValueIsRefusedWithTheTipOnTheItemsValueField() {
        List<String> out = run(host.Scripts.file("scripts/analysis/bizdata-empty.script"));
        // Each refused save puts its tip on the value field of the item's type (decimal, then
        // date). After the values are filled, the saves store 11 and 12, and save-and-new then
        // clears the item.
        assertPrinted(out, "op saveandnew failed: 值不能为空", "field tips: [bizitementdecimal failed: 值不能为空]", "op save: saved [11]",
            "op saveandnew failed: 值不能为空", "field tips: [bizitementdate failed: 值不能为空]", "op saveandnew: saved [12]",
            "bizitem = null",
            "row 0: number=OT1, person=Li Na, bizitem=Overtime hours, value=12.5,",
            "row 1: number=LV1, person=Chen Jie, bizitem=Last leave day, value=2025-06-12,");
    }

    @Test
    public void personDialogHandsTheChosenPersonBack() {
        List<String> out = run(with(DATA, "open hcdm_bizdatadepemp", "set person P001", "click btnok"));
        // Confirming the dialog with a person chosen closes it.
        assertPrinted(out, "[hcdm_bizdatadepemp] closed");
    }

    @Test
    public void batchImportStampsTheImportSource() {
        List<String> out = run(with(DATA, "import hcdm_bizdata [[\"number\",\"employee.number\",\"person.number\",\"bizitem.number\","
            + "\"value\",\"bizdate\",\"bizdatasource.number\"],[\"BD010\",\"E001\",\"P001\",\"SCORE\",\"92.5\",\"2024-12-31\",\"1010_S\"]]",
            "open bos_list {\"billFormId\":\"hcdm_bizdata\"}", "show"));
        // The row names source 1010_S, yet the stored record lists its source as Import, so the
        // import plugin overrides the given source.
        assertPrinted(out, "import stored hcdm_bizdata id=15 number=BD010", "import done: 1 read, 1 stored, 0 failed",
            "row 3: number=BD010, person=Alice, bizitem=Performance score, value=92.5, bizdate=2024-12-31, bizdatasource=Import");
    }

    @Test
    public void importTemplateListsTeamsAndItemsWithTheirCategories() throws Exception {
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_bizdata\"}", "click importdata", "click btndownload",
            "click btnok"));
        // The import start page is configured with this module's batch import plugin before the
        // template is downloaded.
        assertPrinted(out, "\"ImportPlugin\":\"kd.swc.hcdm.formplugin.adjapprbill.analysis.BizDataBatchImportPlugin\"",
            "show form bos_downloadtemplate", "download: ");
        // The third sheet lists each category with its items, one pair per row under the header.
        assertPrinted(sheetRows(out, 2), "业务项目类别 | 业务项目", "Performance | Joined", "Performance | Potential level",
            "Performance | Performance score");
    }
}
