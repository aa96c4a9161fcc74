/*
 * Drives the adjustment approval bill, its list, its approval node, its entry export and import,
 * and the adjustment scheme through the form host with the scripts in scripts/adjapprbill,
 * checking the printed form states in order. Some cases run a whole script; others take only a
 * script's data lines through data, add their own steps with runWith and run them. Stored records
 * are read back with BusinessDataServiceHelper and the exported workbook with Apache POI. Where
 * the licence check refuses new, save or submit, the printed message ends with REFUSED.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Adjustment approval bills and the adjustment scheme, run as the host runs them (scripts in scripts/adjapprbill). */
public class AdjApprBillJobsTest {
    /**
     * The shared end of the licence refusal message; the cases put the count part in front, as in
     * the file count error.
     */
    private static final String REFUSED = "已达到许可数量（0），请联系管理员。";

    /** The data lines of a script of this area. */
    private static List<String> data(String script) {
        // Keeps only data lines, so a caller can store the records and replace the script's form
        // steps with its own.
        return lines(script).stream().filter(l -> l.startsWith("data ")).collect(Collectors.toList());
    }

    /**
     * The path is relative and resolves against the working directory, so the cases must run from
     * the project folder.
     */
    private static List<String> lines(String script) {
        try {
            return Files.readAllLines(Paths.get("scripts/adjapprbill/" + script), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the data so the caller's list is left unchanged, adds the steps in order and runs
     * everything as one script.
     */
    private static List<String> runWith(List<String> data, String... lines) {
        List<String> all = new ArrayList<>(data);
        for (String line : lines) {
            all.add(line);
        }
        return run(all.toArray(new String[0]));
    }

    @Test
    public void listShowsConfirmationCountsOpensBillsByLinkAndRefusesNewAndSubmitBehindTheLicence() {
        // ADJ-001's row shows its sent and confirmation counts; the licence refusal cancels both
        // new and submit, and opening a bill by its link shows the form in VIEW status with its
        // field configuration id.
        List<String> out = run(lines("list.script").toArray(new String[0]));
        assertPrinted(out, "row 0: billno=ADJ-001", "hassent=1, notsent=1, offlineconfirmed=0, confirmed=1, refused=0, unconfirmed=1",
            "row 1: billno=ADJ-002", "hassent=0", "error: 定调薪档案人数（0）" + REFUSED, "op new cancelled", "op submit cancelled",
            "show form hcdm_adjapprbill (VIEW) {\"attributiontype\":\"2\",\"adjfieldcfgid\":3");
    }

    @Test
    public void personsAddedFromFilesAreMatchedToTheirStandardAndAnAmountGivesTheRatios() {
        List<String> out = run(lines("edit.script").toArray(new String[0]));
        // Worked ratios: 5500 over the standard 5000 gives 1.1, and 5500 against the previous 5000
        // is an adjustment of 500, which is 10 percent.
        assertPrinted(out, "show form list of hcdm_adjfileinfo (lookup)", "row 0: number=F001", "totalperson = 1",
            "row 0: ", "dy_amount=5000.00, dy_adjfile=16(F001)", "dy_salarystd=9(STD01)", "dy_grade=7(G1), dy_rank=8(R1), dy_stdamount=5000",
            "dy_presalary=5000",
            "row 0: ", "dy_amount=5500", "dy_salarypercent=1.1000000000", "dy_actualrange=10.0000000000, dy_actualamount=500",
            "error: 定调薪档案人数（1）" + REFUSED, "op save cancelled", "op submit cancelled");
    }

    @Test
    public void aRatioOrAnAmountGivesTheRowTheGradeAndRankRecordsOfItsCellAndTheDraftKeepsThem() {
        List<String> out = run(lines("grade-after-change.script").toArray(new String[0]));
        assertPrinted(out, "tip: 请选择要执行的数据。", "op savedraft: saved [20]");
        // Grid rows are the printed lines that contain "]   row ", one line for each bill row each
        // time the grid is shown.
        List<String> rows = out.stream().filter(l -> l.contains("]   row ")).collect(Collectors.toList());
        // shown steps by 2, so the pair at 0 and 1 and the pair at 2 and 3 must both carry the
        // same grade, rank and interval values.
        for (int shown = 0; shown < 4; shown += 2) {
            // Zhao Min: 20% on 5000 is G1's High (6000); Qian Feng: 7500 lies between G2's Low and High
            assertPrinted(rows.subList(shown, shown + 1), "dy_calctype=1", "dy_grade=7(G1), dy_rank=10(R2)", "dy_amountstdrangedisplay=G1(High)");
            assertPrinted(rows.subList(shown + 1, shown + 2), "dy_amount=7500", "dy_grade=8(G2), dy_rank=9(R1)", "dy_intervalmin=7000, dy_intervalmax=8000");
        }
    }

    @Test
    public void personsOfOneGradeAndRankEachGetTheStandardsAmountsIntervalAndOverStandardType() {
        List<String> out = run(lines("addpersons.script").toArray(new String[0]));
        // Rows 0 and 1 are the two persons just after they are added; rows 2 and 3 are the next
        // printing of the grid, after the amount is typed.
        List<String> rows = out.stream().filter(l -> l.contains("]   row ")).collect(Collectors.toList());
        for (int i = 0; i < 2; i++) {
            // Both persons have the same grade and rank, so the interval shrinks to 5000..5000,
            // and an amount equal to the standard gets type 1.
            assertPrinted(rows.subList(i, i + 1), "dy_amount=5000.00", "dy_stdamount=5000", "dy_excesscontrol=1, dy_overstandardtype=1,"
                + " dy_intervalmin=5000, dy_intervalmax=5000");
        }
        // the adjustment follows from the salary before: none for Li Lei (5000 before), the whole amount for Han Mei (none)
        assertPrinted(rows.subList(0, 1), "dy_actualrange=0, dy_actualamount=0.00");
        assertPrinted(rows.subList(1, 2), "dy_actualrange=0, dy_actualamount=5000.00");
        // an amount above the standard; then the same persons again: none is added twice
        assertPrinted(rows.subList(3, 4), "dy_amount=7500", "dy_overstandardtype=3");
        // Selecting the same two files again leaves totalperson at 2; the repeated text may match
        // a single line, because assertPrinted resumes at its last match.
        assertPrinted(out, "selected [16, 23]", "selected [16, 23]", "totalperson = 2");
    }

    @Test
    public void anAmountAndARatioTypedInTheGridAreKeptByTheDraftWhenTheBillIsOpenedAgain() {
        List<String> out = run(lines("draft.script").toArray(new String[0]));
        // 6300 is 300 over a previous 6000, which is 5 percent; the amount, the ratio and
        // calculation type 1 come back when the draft is reopened.
        assertPrinted(out, "op savedraft: saved [18]", "[hcdm_adjapprbill] closed", "row 0: ", "dy_amount=5500, dy_adjfile=16(F001)",
            "dy_actualamount=500", "row 1: ", "dy_amount=6300.00, dy_adjfile=23(F002)", "dy_calctype=1", "dy_actualrange=5, dy_actualamount=300.00");
    }

    @Test
    public void addingPersonsNeedsTheRequiredFieldsAndWarnsOfItemsOutsideTheFilesStructure() {
        // With exctable removed from the stored data, the add-person operation stops at the
        // required-field tip.
        List<String> data = data("edit.script").stream().map(l -> l.replace("\"exctable\":19,", "")).collect(Collectors.toList());
        List<String> out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson");
        assertPrinted(out, "tip: 请先填写基本信息中的“exctable”。", "op donothing_addperson cancelled");
        // a bill item that the file's structure lacks: the user is asked before the persons are added
        data = data("edit.script").stream().map(l -> l.replace("\"stditem\":[4]", "\"stditem\":[4,21]")).collect(Collectors.toList());
        // The bill's item list gets a second item whose record is added here; the file's structure
        // lacks it, so its name appears in the confirmation.
        data.add("data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":2}");
        // Answering yes lets the add go on, so one person is still counted.
        out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson", "select billlistap 0", "close", "answer yes",
            "show totalperson");
        assertPrinted(out, "confirm (OKCancel): 所添加人员薪酬结构未包含基本信息中所选择的定调薪项目，是否继续？", "“Post pay”", "totalperson = 1");
    }

    @Test
    public void clearingTheCountryAfterAnEarlierChangeClearsTheSchemeTheConfirmationNames() {
        List<String> data = data("edit.script");
        data.add("data bd_country {\"number\":\"US\",\"name\":\"America\"}");
        // The scheme is set again after the first confirmed change, so clearing the country must
        // name it once more and clear it.
        List<String> out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "set country 22", "answer yes",
            "set salaryadjscm 17", "set country null", "answer yes", "show salaryadjscm");
        // The scheme is named in both confirmations; assertPrinted may meet both texts on the same
        // line.
        assertPrinted(out, "定调薪方案：Adjust scheme", "定调薪方案：Adjust scheme", "salaryadjscm = null");
    }

    @Test
    public void manyPersonsAreAddedAsABackgroundTaskWhoseProgressIsFollowed() {
        List<String> data = data("edit.script");
        // Adds F0002 to F2000 for the same person, scheme and structure, which with the script's
        // F001 makes 2000 files.
        for (int i = 2; i <= 2000; i++) {
            data.add(String.format("data hcdm_adjfileinfo {\"number\":\"F%04d\",\"person\":14,\"employee\":15,\"stdscm\":10,"
                + "\"salaystructure\":6,\"org\":1,\"country\":2,\"status\":\"C\",\"enable\":\"1\",\"iscurrentversion\":true,\"firstbsed\":\"2024-01-01\"}", i));
        }
        // Selects list rows 0 to 1999, all 2000 files; the output shows this add running as a
        // background task.
        StringBuilder rows = new StringBuilder("0");
        for (int i = 1; i < 2000; i++) {
            rows.append(',').append(i);
        }
        // The progress form gets the task id, and clicking the finished task reopens the bill with
        // isFromBgTask and isTaskEnd set.
        List<String> out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson", "select billlistap " + rows, "close",
            "task", "close", "task click", "close", "show totalperson");
        assertPrinted(out, "show form hcdm_adjaddpersonprogress (ADDNEW) {\"add_adj_person_bean\":", "\"taskId\":\"task1\"}",
            "progress saveprogressbarap: 100%", "task task1 (swc_hcdm_adjaddperson", "progress 100, status COMPLETED, ended",
            "\"success\":2000", "task task1 clicked", "\"isFromBgTask\":\"true\",\"isTaskEnd\":\"true\",\"taskId\":\"task1\"", "totalperson = 2000");
        // every person of the one grade and rank has the standard's amount, within the standard
        long withAmount = Arrays.stream(BusinessDataServiceHelper.load("hcdm_adjapprperson",
            "id,entryentity.stdamount,entryentity.overstandardtype", null)).map(p -> p.getDynamicObjectCollection("entryentity").get(0))
            .filter(e -> e.getBigDecimal("stdamount").intValue() == 5000 && "1".equals(e.getString("overstandardtype"))).count();
        // Only a person whose first entry has amount 5000 and over-standard type 1 is counted, so
        // all 2000 must match.
        assertEquals(2000L, withAmount);
    }

    @Test
    public void aBillAtItsApprovalNodeRestylesTheApprovalPageOpensTheAnalysisAndPrintsThroughItsPlugin() {
        List<String> out = run(lines("approval-print.script").toArray(new String[0]));
        // The approval page is restyled, the analysis is opened from it, and printing goes through
        // AdjBillPrintPlugin with the bill's header values.
        assertPrinted(out, "show form wf_approvalpage_bac", "[hcdm_adjapprbill] client callback APPR_CALLBACK",
            "[wf_approvalpage_bac] show form hcdm_adjlittlekanalysis (ADDNEW) {\"source\":\"adjapprovebill\"",
            "approval node of hcdm_adjapprbill 18: hidden [float_flexpanelap], client {flexpanelap.metadata={s={m={t=12px}}}",
            "tabpageap_biztab.metadata={text=智能分析}",
            "print hcdm_adjapprbill 18 with [kd.swc.hcdm.formplugin.adjapprbill.AdjBillPrintPlugin]",
            "print header: id=18, ", "billno=ADJ-001, billname=Raise 2026, org=Head office");
    }

    @Test
    public void atTheApprovalNodeTheCardsOfTheLittleKShowTheBillsValuesAndTheApproversAmountIsSaved() {
        List<String> out = run(lines("approval-node.script").toArray(new String[0]));
        assertPrinted(out, "[wf_approvalpage_bac] show form hcdm_adjlittlekanalysis",
            "[hcdm_adjlittlekanalysis] show form hcdm_adjlittlekcard (ADDNEW) {\"title\":\"Raise summary\",\"content\"",
            "[hcdm_adjlittlekanalysis] show form hcdm_adjlittlekcard (ADDNEW) {\"title\":\"Over the standard\"",
            "htmlap.setText = Raise 2026: 2 persons, Yuan 3,000.00/Monthly in total", "htmlap.setText = 1 rows over the standard: Han Mei",
            "op save: saved [18]", "row 0: ", "dy_amount=6000, dy_adjfile=16(F001)");
        // Neither the missing-approval-page message nor a licence refusal may appear, so the
        // approver's save at the node goes through.
        assertNotPrinted(out, "approveBillPage is null");
        assertNotPrinted(out, REFUSED);
    }

    @Test
    public void theLittleKCountsAPersonWithTwoItemsOnce() {
        List<String> out = run(lines("littlek-person-count.script").toArray(new String[0]));
        // One of the two persons has two item rows, yet the head count stays at 2, while the
        // over-standard card counts both rows.
        assertPrinted(out, "htmlap.setText = Raise 2026: 2 persons, Yuan 3,800.00/Monthly in total",
            "htmlap.setText = 2 rows over the standard: Li Lei、Han Mei", "totalperson = 2");
    }

    @Test
    public void theEntryExportWritesTheBillsRowsToAFileAndTheyComeBackThroughTheImportTemplate() throws IOException {
        List<String> out = run(lines("entry-export-import.script").toArray(new String[0]));
        assertPrinted(out, "confirm (OKCancel): 本次将导出全部数据", "show form hsbp_exportentryconfig (ADDNEW) {\"pageid\":",
            "\"EXPORT_TOTAL\":\"2\"", "[hsbp_exportentryconfig] download: ", "2 rows exported: adjperentryid, dy_amount, dy_adjfile",
            "show form hcdm_entryimportstart (ADDNEW) {\"entrykey\":\"adjapprdetailentry\"",
            "\"billno\":\"ADJ-001\",\"billid\":\"18\",\"countryId\":\"2\",\"salaryadjrsnType\":\"2\",\"currencyId\":3",
            "upload btnupload: [数据模板_调薪模板.xlsx]", "fail.setText = 2");
        // The download path is the text after "download: " on the first such line; get fails if
        // nothing was downloaded.
        String file = out.stream().filter(l -> l.contains("download: ")).findFirst().get().split("download: ")[1];
        List<String> cells = new ArrayList<>();
        // Row 0 holds the field keys as headers and rows 1 and 2 hold the two bill rows; for each
        // wanted field both rows are read from the matching column, so values come in pairs by
        // field.
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Row header = book.getSheetAt(0).getRow(0);
            for (String field : new String[] {"dy_amount", "dy_adjfile", "dy_name", "dy_standarditem", "dy_salbsed", "dy_grade"}) {
                for (Cell cell : header) {
                    if (field.equals(cell.getStringCellValue())) {
                        cells.add(book.getSheetAt(0).getRow(1).getCell(cell.getColumnIndex()).getStringCellValue());
                        cells.add(book.getSheetAt(0).getRow(2).getCell(cell.getColumnIndex()).getStringCellValue());
                    }
                }
            }
        }
        // Pairs in field order: amounts, files, names, items, dates and grades.
        assertEquals("[5000, 6200, F001, F002, Li Lei, Han Mei, BASE, BASE, 2026-01-01, 2026-01-01, G1, G1]", cells.toString());
        // The bill as stored by the edit script's data alone has no rows to export, so the tip is
        // shown and no confirmation is asked.
        List<String> empty = runWith(data("edit.script"), "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_export");
        assertPrinted(empty, "tip: 暂无数据可以导出。");
        assertNotPrinted(empty, "confirm (OKCancel)");
    }

    @Test
    public void closingAChangedBillAsksFirstAndLeavingKeepsTheChangesWhileAnUnchangedBillJustCloses() {
        List<String> out = run(lines("close.script").toArray(new String[0]));
        // The question asked on closing a changed bill, which names the changed header field
        // billname.
        String asked = "confirm (OKCancel): 检测到您有更改内容，直接退出修改的数据将保存草稿。 | 单据头变动字段：billname";
        // the unchanged bill closes before any question; the changed one stays open until the user leaves
        assertPrinted(out, "[hcdm_adjapprbill] closed", asked, "close cancelled", "billname = Raise 2026 (draft)", asked,
            "op donothing_savedraftsuccess done", "[hcdm_adjapprbill] closed", "row 0: billno=ADJ-001, billname=Raise 2026 (draft)");
    }

    @Test
    public void theSchemesCardsAreAddedEditedMovedAndDeletedAndAnOpenBillIsListedOnConfirmingAChange() {
        List<String> out = run(lines("scheme-cards.script").toArray(new String[0]));
        // Moving the first card up gives a tip; moving row 1 up swaps the cards and renumbers seq,
        // and after one delete a single card is left. On saving, the open bill ADJ-007 is listed
        // and the confirmed change is cancelled.
        assertPrinted(out, "littlekentryentity row 0 added", "littlekentryentity row 1 added", "row 0: seq=1, positiontype=1, title=Summary",
            "row 1: seq=2, positiontype=1, title=Head count", "tip: 选中行为首个卡片，无法上移。", "rows [1] moved to [0]",
            "row 0: seq=1, positiontype=1, title=Head count", "row 1: seq=2, positiontype=1, title=Summary", "righttitle = Summary",
            "rows [1] deleted", "littlekentryentity: 1 rows", "op save: saved [2]", "\"messages\":[\"申请单单据编号：ADJ-007\"]",
            "op auditconfirmchange cancelled");
    }

    @Test
    public void afterACardIsDeletedTheRightPanelEditsTheFirstCard() {
        // After row 0 is deleted, the title set in the right panel lands on the new first row.
        List<String> out = runWith(data("scheme-cards.script"), "open hcdm_salaryadjscm {\"pkId\":2}", "set islittlek true",
            "click littlek_newentry", "click littlek_newentry", "click littlekentryentity 2", "select littlekentryentity 0",
            "click littlek_deleteentry", "set righttitle Kept", "show littlekentryentity");
        assertPrinted(out, "rows [0] deleted", "row 0: seq=1, title=Kept");
    }

    @Test
    public void theSchemeKeepsItsCardsAndTheDecisionMakesItsDateRequired() {
        List<String> out = run(lines("scheme.script").toArray(new String[0]));
        // Some panels are hidden at first; with isadjdecision true, bizdatadate is among the
        // required fields, and the scheme is saved with its cards.
        assertPrinted(out, "hidden [adjconfirmtpl, adjdecisionap, datasyncondition, flexpanelap15",
            "row 0: seq=1, positiontype=1, title=Raise summary", "isadjdecision = true",
            "must input [adjdecisioncfg, bizdatadate, country, rightpositiontype, righttitle]", "op save: saved [2]");
    }
}
