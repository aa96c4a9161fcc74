package kd.swc.hcdm.formplugin.report;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.FormHost;
import host.lines.ReportLine;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The salary adjustment detail report, run as the host runs it; the query behind the licence check is run directly. */
public class AdjDetailReportJobsTest {
    /**
     * Ids follow load order: the two orgs are 1 and 2, DS1 is 3, BASE 4, PROMO 5, the school types
     * 6 and 7, P1 8, FILE1 9 and FILE2 10. Of the records, the second has no amount and a 2025
     * date, and the third belongs to FILE2 under org 2.
     */
    private static final String[] DATA = {
        "data bos_org {\"number\":\"ORG1\",\"name\":\"Head office\"}",
        "data bos_org {\"number\":\"ORG2\",\"name\":\"Branch\"}",
        "data hcdm_detaildisplay {\"number\":\"DS1\",\"name\":\"My scheme\",\"sharescheme\":true}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
        "data hsbs_salaryadjustrsn {\"number\":\"PROMO\",\"name\":\"Promotion\",\"attributiontype\":\"2\"}",
        "data hbss_schooltype {\"number\":\"UNI\",\"name\":\"University\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hbss_schooltype {\"number\":\"OLD\",\"name\":\"Old type\",\"enable\":\"0\",\"status\":\"C\"}",
        "data hcdm_decadjrelperson {\"number\":\"P1\",\"name\":\"Ann\",\"org\":1,\"schooltype\":[6,7]}",
        "data hcdm_adjfileinfo {\"number\":\"FILE1\",\"name\":\"Ann's file\",\"org\":1}",
        "data hcdm_adjfileinfo {\"number\":\"FILE2\",\"name\":\"Bob's file\",\"org\":2}",
        "data hcdm_salaryadjrecord {\"salaryadjfile\":9,\"decadjrelperson\":8,\"relpersonid\":8,\"standarditem\":4,\"salaryadjrsn\":5,"
            + "\"amount\":5000,\"salarypercent\":0.125,\"bsed\":\"2024-03-01\",\"kdtest_textfield\":\"north team\"}",
        "data hcdm_salaryadjrecord {\"salaryadjfile\":9,\"standarditem\":4,\"salarypercent\":0.5,\"bsed\":\"2025-03-01\"}",
        "data hcdm_salaryadjrecord {\"salaryadjfile\":10,\"standarditem\":4,\"amount\":7000,\"bsed\":\"2024-05-01\"}",
        "data hsbp_rptshownode {\"name\":\"File\",\"rptformid\":\"hcdm_adjdetailreport\",\"queryfield\":\"hcdm_adjfileinfo.number\"}",
        "data hsbp_rptshownode {\"name\":\"Amount\",\"rptformid\":\"hcdm_adjdetailreport\",\"queryfield\":\"amount\"}",
        "data hsbp_rptshownode {\"name\":\"Ratio\",\"rptformid\":\"hcdm_adjdetailreport\",\"queryfield\":\"salarypercent\"}",
        "data hsbp_rptshownode {\"name\":\"School\",\"rptformid\":\"hcdm_adjdetailreport\","
            + "\"queryfield\":\"hcdm_decadjrelperson.schooltype.name\"}",
    };

    /**
     * Tests also use these steps one at a time by index, so they can swap the date range or drop
     * the scheme while keeping the open and the org.
     */
    private static final String[] FILTER = {
        "open hcdm_adjdetailreport", "set org 1", "set displayscheme 3", "set date_startdate 2024-01-01", "set date_enddate 2024-12-31",
    };

    @Test
    public void filterSelectionsAndQueryRefusedWithoutLicence() {
        // The lookups are opened before the filters are set; the query and export then follow.
        // With a licence limit of 0 the query is refused, so the export has no rows and no report
        // row is ever printed.
        List<String> out = run(with(DATA, FILTER[0], "f7 displayscheme", "close", "report hcdm_adjdetailreport f7 hcdm_adjfileinfo.number",
            "click lbl_display", "close", FILTER[1], FILTER[2], FILTER[3], FILTER[4], "report hcdm_adjdetailreport",
            "report hcdm_adjdetailreport export"));
        // The scheme lookup admits shared schemes or those whose creator is 10, and the file
        // number lookup admits only current versions.
        assertPrinted(out, "f7 displayscheme filters [(sharescheme = true OR creator = 10)] -> [DS1]",
            "f7 hcdm_adjfileinfo.number filters [iscurrentversion = '1']",
            "show form hcdm_detaildisplay", "[hcdm_detaildisplay] closed",
            "error: 定调薪档案人数（0）已达到许可数量（0）", "report query refused",
            "op exportexcel done", "report export: no rows queried");
        assertNotPrinted(out, "report row");
    }

    @Test
    public void exportNeedsTheExportPermission() {
        // Only the export permission of this report is revoked; restoreAll in finally keeps the
        // revocation from reaching later tests even when an assertion fails.
        PermissionServiceHelper.revoke("hcdm_adjdetailreport", "QXX0021");
        try {
            List<String> out = run(with(DATA, FILTER[0], "report hcdm_adjdetailreport export"));
            assertPrinted(out, "error: 无“定调薪明细表”的“导出”权限，请联系管理员。", "op exportexcel cancelled");
        } finally {
            PermissionServiceHelper.restoreAll();
        }
    }

    @Test
    public void queryBehindLicenceFiltersFormatsPagesAndExports() {
        // This run only sets the filter. The rows come from calling the query on the active view
        // directly, which bypasses the licence check that refuses the script's report steps.
        run(with(DATA, FILTER));
        FormView view = FormHost.active();
        // An empty JSON object means no filter grid or extension values.
        List<String> out = ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}")));
        // org 1 and 2024 only: the first record; the ratio as a percentage; the filter text names the scheme
        assertPrinted(out, "report filter: 显示方案：My scheme；org: ORG1",
            "hcdm_adjfileinfo.number=FILE1, amount=5000, salarypercent=12.50%, hcdm_decadjrelperson.schooltype.name=University", "report 1 rows");
        // Leaving out the scheme step and ending the range in 2025 brings in the second FILE1
        // record, which has no amount and a 0.5 ratio.
        run(with(DATA, FILTER[0], FILTER[1], "set date_startdate 2024-01-01", "set date_enddate 2025-12-31"));
        view = FormHost.active();
        out = ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}")));
        // a record stored without an amount reads 0, as a number column does, and shows it
        assertPrinted(out, "report row 0: ", "hcdm_adjfileinfo.number=FILE1", "report row 1: ",
            "hcdm_adjfileinfo.number=FILE1, amount=0, salarypercent=50.00%", "report 2 rows");
        // paging takes the batch count the data plugin left in the page; the export waits for it and writes the rows
        assertPrinted(ReportLine.page(view, 1, 1), "report page from 1, batches 1", "report row 1: ", "report 2 rows");
        // The file has a header at row 0 and then one row per record, so file row 2 is the second
        // record, with amount 0 and 50.00%.
        assertPrinted(ReportLine.export(view), "download: ", "file row 0: ", "hcdm_adjfileinfo.number | amount | salarypercent",
            "file row 2: ", "FILE1 | 0 | 50.00%");
        // The flag reading "0" shows that the export cleared its page cache marker when it
        // finished.
        assertEquals("0", view.getPageCache().get("isExporting"));
    }

    @Test
    public void displayPageListsTheColumnsAndTheQueryShowsThoseTheSchemeKeepsForTheCompanyAndPerson() throws Exception {
        // Only the script's data lines are kept, so none of its steps run and this test supplies
        // its own.
        String[] data = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("scripts/report/adjdetail-display.script")).stream()
            .filter(line -> line.startsWith("data ")).toArray(String[]::new);
        // Deleting columnentry row 2 before the save leaves three column rows.
        List<String> out = run(with(data, "open hcdm_adjdetailreport", "set displayscheme DS1", "click lbl_display",
            "show columnentry", "delete columnentry 2", "op save", "close", "set org 1", "set date_startdate 2024-01-01",
            "set date_enddate 2024-12-31"));
        assertPrinted(out, "columnentry: 3 rows", "row 0: seq=1, queryfield=hcdm_adjfileinfo.number, columnname=File",
            "row 1: seq=2, queryfield=amount, columnname=Amount", "row 2: seq=3, queryfield=salarypercent, columnname=Ratio",
            "op save: saved [3]");
        FormView view = FormHost.active();
        out = ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}")));
        assertPrinted(out, "report row 0: amountstdrange=, hcdm_adjfileinfo.number=FILE1, amount=5000", "report row 1: ", "FILE2",
            "report 2 rows");
        // The query prints no salarypercent value even though the saved list still holds the Ratio
        // row.
        assertNotPrinted(out, "salarypercent=");
        // Each later run sets only org plus one of company or person, and each expects exactly one
        // row.
        run(with(data, "open hcdm_adjdetailreport", "set org 1", "set company ORG2"));
        view = FormHost.active();
        assertPrinted(ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}"))), "FILE2", "report 1 rows");
        run(with(data, "open hcdm_adjdetailreport", "set org 1", "set person P1"));
        view = FormHost.active();
        assertPrinted(ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}"))), "FILE1", "report 1 rows");
    }

    @Test
    public void structureSchemeGroupItemAndDepartmentEachNarrowTheQuery() {
        // Ids follow load order: the items are 1 and 2, the lookups 3 to 6, RP1 7 (which has all
        // four), RP2 8 (which has none) and FILE1 9. Only RP1's record uses BASE.
        String[] data = {
            "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
            "data hsbs_standarditem {\"number\":\"BONUS\",\"name\":\"Bonus\"}",
            "data hcdm_salaystructure {\"number\":\"S1\",\"name\":\"Staff\"}",
            "data hcdm_stdscm {\"number\":\"SC1\",\"name\":\"Scheme\"}",
            "data hbss_empgroup {\"number\":\"G1\",\"name\":\"Group\"}",
            "data haos_adminorghr {\"number\":\"D1\",\"name\":\"Sales\"}",
            "data hcdm_decadjrelperson {\"number\":\"RP1\",\"salaystructure\":3,\"stdscm\":4,\"empgroup\":5,\"adminorg\":6}",
            "data hcdm_decadjrelperson {\"number\":\"RP2\"}",
            "data hcdm_adjfileinfo {\"number\":\"FILE1\"}",
            "data hcdm_salaryadjrecord {\"salaryadjfile\":9,\"decadjrelperson\":7,\"standarditem\":1,\"amount\":100}",
            "data hcdm_salaryadjrecord {\"salaryadjfile\":9,\"decadjrelperson\":8,\"standarditem\":2,\"amount\":200}",
            "data hsbp_rptshownode {\"name\":\"Amount\",\"rptformid\":\"hcdm_adjdetailreport\",\"queryfield\":\"amount\"}",
        };
        // Each filter on its own must keep just RP1's record with amount 100, because RP2's record
        // matches none of them.
        for (String filter : new String[] {"set salaystructure S1", "set stdscm SC1", "set empgroup G1", "set salarystditem BASE",
            "set department D1"}) {
            run(with(data, "open hcdm_adjdetailreport", filter));
            FormView view = FormHost.active();
            assertPrinted(ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{}"))), "amount=100", "report 1 rows");
        }
    }

    @Test
    public void filterGridConditionsNarrowTheQueryBehindTheLicence() {
        String[] lines = host.Scripts.file("scripts/report/filtergrid.script");
        List<String> out = run(lines);
        // Both of the script's report steps are refused; rerunning without them leaves the filters
        // set so that the query can be called directly.
        assertPrinted(out, "f7 salaryadjrsn.name filters [] -> [PROMO, TRANS]", "report query refused", "report query refused");
        run(java.util.Arrays.stream(lines).filter(line -> !line.startsWith("report ")).toArray(String[]::new));
        FormView view = FormHost.active();
        // The filter grid is a list of field, operator and value triples; an exact name match
        // returns the two Promotion rows.
        out = ReportLine.load(view, ReportLine.queryParam(view,
            JSON.parseObject("{\"filtergridap\":[[\"salaryadjrsn.name\",\"=\",\"Promotion\"]]}")));
        assertPrinted(out, "report row 0: ", "hcdm_adjfileinfo.number=F-MIA, salaryadjrsn.name=Promotion, amount=8200",
            "report row 1: ", "hcdm_adjfileinfo.number=F-LEO, salaryadjrsn.name=Promotion, amount=6900", "report 2 rows");
        // A misspelt value gives zero rows rather than an error.
        out = ReportLine.load(view, ReportLine.queryParam(view,
            JSON.parseObject("{\"filtergridap\":[[\"salaryadjrsn.name\",\"=\",\"Promotoin\"]]}")));
        assertPrinted(out, "report 0 rows");
    }

    @Test
    public void installedExtensionAddsFilters() {
        run(with(DATA, FILTER[0], FILTER[1], "set date_startdate 2024-01-01", "set date_enddate 2025-12-31"));
        FormView view = FormHost.active();
        // Of the two FILE1 records in range, only the first has a kdtest_textfield ("north team"),
        // and the "north" value keeps just that record, the one with amount 5000.
        List<String> out = ReportLine.load(view, ReportLine.queryParam(view, JSON.parseObject("{\"kdtest_textfield\":\"north\"}")));
        assertPrinted(out, "hcdm_adjfileinfo.number=FILE1, amount=5000", "report 1 rows");
    }
}
