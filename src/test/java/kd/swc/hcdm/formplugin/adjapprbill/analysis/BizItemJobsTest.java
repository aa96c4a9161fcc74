/*
 * Covers business items through host scripts: interval and typed value lists, the list and its
 * export, the data type switch and its confirmation, the category import template and its
 * permission check, and the row order of key data. Most tests run the fixture lines of
 * bizitem.script followed by their own commands. One test revokes a permission, so
 * restorePermissions runs after every test to undo it.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Business items with their value lists, their list and export, the categories' import and the key data row order. */
public class BizItemJobsTest {
    private static final String[] DATA = AdjDecisionJobsTest.data("bizitem.script");

    @After
    public void restorePermissions() {
        // Undoes the revoke made in categoryImportNeedsTheImportPermission, so the other tests in
        // this class keep the import permission whatever order they run in.
        PermissionServiceHelper.restoreAll();
    }

    @Test
    public void listShowsEachValueRowAndTheExportShowsValuesAsTheyRead() {
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_bizitem\"}", "show", "export"));
        // Interval values are stored as "min,max", and the export writes them as the user reads
        // them: "90," becomes ≥90, "60,90" becomes 60~90, and ",60" becomes ≤60.
        assertPrinted(out, "row 0: number=SCORE, name=Performance score, bizitemcategory=Performance, datatype=1, isinterval=true, value=90,",
            "5 rows", "file row 1: SCORE | Performance score | Performance | 1 | true | ≥90 | excellent",
            "file row 2: SCORE | Performance score | Performance | 1 | true | 60~90 | good",
            "file row 3: SCORE | Performance score | Performance | 1 | true | ≤60 | poor",
            "file row 4: RATE | Attendance rate | Performance | 2 | false | 98.5% | ",
            "file row 5: JOIN | Joined | Performance | 3 | false | 2024-01-01 | ");
    }

    @Test
    public void intervalItemShowsItsEndsAndTypedEndsBecomeTheStoredText() {
        List<String> out = run(with(DATA, "open hcdm_bizitem {\"pkId\":4}", "show", "set decimal_max 95 1",
            "set decimal_min 3.5 2", "show entryentity", "op save"));
        // Typed ends are written back into the stored text: a max of 95 turns "60,90" into
        // "60,95", and a min of 3.5 turns ",60" into "3.5,60".
        assertPrinted(out, "row 1: seq=2, value=60,90, valuedescription=good, decimal_min=60, decimal_max=90",
            "row 2: seq=3, value=,60, valuedescription=poor, decimal_max=60",
            "hidden [date, daterange, percent_max, percent_min, value]", "must input [country, scale]",
            "row 1: seq=2, value=60,95", "row 2: seq=3, value=3.5,60", "op save: saved [4]");
    }

    @Test
    public void newItemStartsAsANumberAndATextItemsValuesAreOfferedInBusinessData() {
        String[] data = AdjDecisionJobsTest.data("bizitem-new.script");
        List<String> out = run(with(data, "open hcdm_bizitem {\"status\":\"ADDNEW\"}", "show datatype", "set number STAGE",
            "set name Promotion stage", "set bizitemcategory PROMO", "set createorg ORG1", "set country CN", "set datatype 4",
            "add entryentity 2", "set value Ready 0", "set value Later 1", "set datalength 20", "op save", "close",
            "open hcdm_bizdata {\"status\":\"ADDNEW\"}", "set bizitemcategory PROMO", "set bizitem STAGE", "f7 bizitement"));
        // A new item starts with data type 1. Once the text item is saved as id 7, the value
        // lookup of new business data offers its two values.
        assertPrinted(out, "datatype = 1", "op save: saved [7]", "f7 bizitement filters [bizitemid = 7] -> [Ready, Later]");
    }

    @Test
    public void fewerDecimalsCutThePercentages() {
        List<String> out = run(with(DATA, "open hcdm_bizitem {\"pkId\":5}", "set scale 0", "show entryentity"));
        // With scale 0, the percentage shown elsewhere in this class as 98.5% is kept as 98.
        assertPrinted(out, "row 0: seq=1, value=98,", "percent_min=98,");
    }

    @Test
    public void anotherDataTypeWithValuesAsksFirstAndClearsTheValuesOnlyOnYes() {
        List<String> out = run(with(DATA, "open hcdm_bizitem {\"pkId\":4}", "set datatype 4", "answer cancel", "show datatype",
            "show entryentity", "set datatype 4", "answer yes", "show"));
        // Cancel keeps type 1 and its 3 rows. Yes switches to type 4, empties the value list, and
        // makes datalength required in place of scale.
        assertPrinted(out, "confirm (OKCancel): 切换数据类型，将同步删除值列表信息，确认继续？", "datatype = 1", "entryentity: 3 rows",
            "datatype = 4", "entryentity: 0 rows", "must input [country, datalength]");
        out = run(with(DATA, "open hcdm_bizitem {\"pkId\":4}", "set isinterval false", "show"));
        // Turning off the interval hides the max end and leaves the min field as the single value
        // field.
        assertPrinted(out, "hidden [date, daterange, decimal_max, percent_max, percent_min, value]");
    }

    @Test
    public void categoryImportDownloadsATemplateListingTheCreatingUnits() throws Exception {
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_bizitemcategory\"}", "click importdata",
            "click btndownload", "click btnok"));
        assertPrinted(out, "show form bos_importstart (ADDNEW) {\"CheckRightAppId\":\"hcdm\",\"BillFormId\":\"hcdm_bizitemcategory\"",
            "\"CustPlugin\":\"kd.swc.hcdm.formplugin.downloadtemplate.BizItemCategoryDownloadTemplatePlugin\"}",
            "show form bos_downloadtemplate", "download: ");
        assertPrinted(BizDataJobsTest.sheetRows(out, 0), "number | name | createorg");
        // The second sheet of the template lists the creating organisations by number and name.
        assertPrinted(BizDataJobsTest.sheetRows(out, 1), "编码 | 名称", "ORG1 | Head office");
    }

    @Test
    public void categoryImportNeedsTheImportPermission() {
        // The revoke is undone by restorePermissions after the test.
        PermissionServiceHelper.revoke("hcdm_bizitemcategory", "QXX0020");
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_bizitemcategory\"}", "click importdata"));
        // Without the permission, clicking import opens no import start page.
        assertNotPrinted(out, "show form bos_importstart");
    }

    @Test
    public void keyDataRowsShowTheNewestFirst() {
        List<String> out = run(with(DATA, "open bos_list {\"billFormId\":\"hcdm_customfieldrowsort\"}", "show"));
        // The row entered later, R2, is listed first.
        assertPrinted(out, "row 0: number=R2", "row 1: number=R1");
    }
}
