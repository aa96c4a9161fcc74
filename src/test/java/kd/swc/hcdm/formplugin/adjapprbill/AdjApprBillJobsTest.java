package kd.swc.hcdm.formplugin.adjapprbill;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Adjustment approval bills and the adjustment scheme, run as the host runs them (scripts in scripts/adjapprbill). */
public class AdjApprBillJobsTest {
    private static final String REFUSED = "已达到许可数量（0），请联系管理员。";

    /** The data lines of a script of this area. */
    private static List<String> data(String script) {
        return lines(script).stream().filter(l -> l.startsWith("data ")).collect(Collectors.toList());
    }

    private static List<String> lines(String script) {
        try {
            return Files.readAllLines(Paths.get("scripts/adjapprbill/" + script), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> runWith(List<String> data, String... lines) {
        List<String> all = new ArrayList<>(data);
        for (String line : lines) {
            all.add(line);
        }
        return run(all.toArray(new String[0]));
    }

    @Test
    public void listShowsConfirmationCountsOpensBillsByLinkAndRefusesNewAndSubmitBehindTheLicence() {
        List<String> out = run(lines("list.script").toArray(new String[0]));
        assertPrinted(out, "row 0: billno=ADJ-001", "hassent=1, notsent=1, offlineconfirmed=0, confirmed=1, refused=0, unconfirmed=1",
            "row 1: billno=ADJ-002", "hassent=0", "error: 定调薪档案人数（0）" + REFUSED, "op new cancelled", "op submit cancelled",
            "show form hcdm_adjapprbill (VIEW) {\"attributiontype\":\"2\",\"adjfieldcfgid\":3");
    }

    @Test
    public void personsAddedFromFilesAreMatchedToTheirStandardAndAnAmountGivesTheRatios() {
        List<String> out = run(lines("edit.script").toArray(new String[0]));
        assertPrinted(out, "show form list of hcdm_adjfileinfo (lookup)", "row 0: number=F001", "totalperson = 1",
            "row 0: dy_amount=5000.00, dy_adjfile=16(F001)", "dy_salarystd=9(STD01)", "dy_grade=7(G1), dy_rank=8(R1), dy_stdamount=5000",
            "dy_presalary=5000",
            "row 0: dy_amount=5500", "dy_salarypercent=1.1000000000", "dy_actualrange=10.0000000000, dy_actualamount=500",
            "error: 定调薪档案人数（1）" + REFUSED, "op save cancelled", "op submit cancelled");
    }

    @Test
    public void addingPersonsNeedsTheRequiredFieldsAndWarnsOfItemsOutsideTheFilesStructure() {
        List<String> data = data("edit.script").stream().map(l -> l.replace("\"exctable\":19,", "")).collect(Collectors.toList());
        List<String> out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson");
        assertPrinted(out, "tip: 请先填写基本信息中的“exctable”。", "op donothing_addperson cancelled");
        // a bill item that the file's structure lacks: the user is asked before the persons are added
        data = data("edit.script").stream().map(l -> l.replace("\"stditem\":[4]", "\"stditem\":[4,21]")).collect(Collectors.toList());
        data.add("data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":2}");
        out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson", "select billlistap 0", "close", "answer yes",
            "show totalperson");
        assertPrinted(out, "confirm (OKCancel): 所添加人员薪酬结构未包含基本信息中所选择的定调薪项目，是否继续？", "“Post pay”", "totalperson = 1");
    }

    @Test
    public void manyPersonsAreAddedAsABackgroundTaskWhoseProgressIsFollowed() {
        List<String> data = data("edit.script");
        for (int i = 2; i <= 2000; i++) {
            data.add(String.format("data hcdm_adjfileinfo {\"number\":\"F%04d\",\"person\":14,\"employee\":15,\"stdscm\":10,"
                + "\"salaystructure\":6,\"org\":1,\"status\":\"C\",\"enable\":\"1\",\"firstbsed\":\"2024-01-01\"}", i));
        }
        StringBuilder rows = new StringBuilder("0");
        for (int i = 1; i < 2000; i++) {
            rows.append(',').append(i);
        }
        List<String> out = runWith(data, "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_addperson", "select billlistap " + rows, "close",
            "task", "close", "task click", "close", "show totalperson");
        assertPrinted(out, "show form hcdm_adjaddpersonprogress (ADDNEW) {\"add_adj_person_bean\":", "\"taskId\":\"task1\"}",
            "progress saveprogressbarap: 100%", "task task1 (swc_hcdm_adjaddperson", "progress 100, status COMPLETED, ended",
            "\"success\":2000", "task task1 clicked", "\"isFromBgTask\":\"true\",\"isTaskEnd\":\"true\",\"taskId\":\"task1\"", "totalperson = 2000");
    }

    @Test
    public void aBillAtItsApprovalNodeRestylesTheApprovalPageOpensTheAnalysisAndPrintsThroughItsPlugin() {
        List<String> out = run(lines("approval-print.script").toArray(new String[0]));
        assertPrinted(out, "show form wf_approvalpage_bac", "[hcdm_adjapprbill] client callback APPR_CALLBACK",
            "[wf_approvalpage_bac] show form hcdm_adjlittlekanalysis (ADDNEW) {\"source\":\"adjapprovebill\"",
            "approval node of hcdm_adjapprbill 18: hidden [float_flexpanelap], client {flexpanelap.metadata={s={m={t=12px}}}",
            "tabpageap_biztab.metadata={text=智能分析}",
            "print hcdm_adjapprbill 18 with [kd.swc.hcdm.formplugin.adjapprbill.AdjBillPrintPlugin]",
            "print header: id=18, billno=ADJ-001, billname=Raise 2026, org=Head office");
    }

    @Test
    public void theEntryExportAsksFirstAndTheImportStartsWithTheBillsHeader() {
        List<String> out = run(lines("entry-export-import.script").toArray(new String[0]));
        assertPrinted(out, "confirm (OKCancel): 本次将导出全部数据", "show form hsbp_exportentryconfig (ADDNEW) {\"pageid\":",
            "\"EXPORT_TOTAL\":\"1\"", "show form hcdm_entryimportstart (ADDNEW) {\"entrykey\":\"adjapprdetailentry\"",
            "\"billno\":\"ADJ-001\",\"billid\":\"18\",\"countryId\":\"2\",\"salaryadjrsnType\":\"2\",\"currencyId\":3");
        List<String> empty = runWith(data("edit.script"), "open hcdm_adjapprbill {\"pkId\":18}", "op donothing_export");
        assertPrinted(empty, "tip: 暂无数据可以导出。");
        assertNotPrinted(empty, "confirm (OKCancel)");
    }

    @Test
    public void closingAChangedBillAsksFirstAndLeavingKeepsTheChangesWhileAnUnchangedBillJustCloses() {
        List<String> out = run(lines("close.script").toArray(new String[0]));
        String asked = "confirm (OKCancel): 检测到您有更改内容，直接退出修改的数据将保存草稿。 | 单据头变动字段：billname";
        // the unchanged bill closes before any question; the changed one stays open until the user leaves
        assertPrinted(out, "[hcdm_adjapprbill] closed", asked, "close cancelled", "billname = Raise 2026 (draft)", asked,
            "op donothing_savedraftsuccess done", "[hcdm_adjapprbill] closed", "row 0: billno=ADJ-001, billname=Raise 2026 (draft)");
    }

    @Test
    public void theSchemeKeepsItsCardsAndTheDecisionMakesItsDateRequired() {
        List<String> out = run(lines("scheme.script").toArray(new String[0]));
        assertPrinted(out, "hidden [adjconfirmtpl, adjdecisionap, datasyncondition, flexpanelap15",
            "row 0: seq=1, positiontype=1, title=Raise summary", "isadjdecision = true",
            "must input [adjdecisioncfg, bizdatadate, country, rightpositiontype, righttitle]", "op save: saved [2]");
    }
}
