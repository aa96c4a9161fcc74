/*
 * Covers the nine-grid chart opened from an adjustment bill: persons placed in cells by their
 * business data on the decision configuration's two axes, cell counts and shares, the chart's
 * effect on the bill's amounts, and the card order rule of the little-K entry. runGrid opens the
 * first bill, adds the first listed person, types 5500 into row 0 and opens the chart before the
 * test's own commands run. openChartWith runs the same flow on a copy of the fixtures with one
 * text replaced, to vary the scheme or the business date.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;

import java.util.List;

import org.junit.Test;

/** The nine-grid of an adjustment bill: its persons placed by the decision configuration's axes from their business data. */
public class NineGridJobsTest {
    private static final String[] DATA = AdjDecisionJobsTest.data("ninegrid.script");

    private static List<String> runGrid(String... lines) {
        // The amount is set before the chart opens, so the chart works from the typed 5500.
        return run(with(DATA, with(new String[] {"open bos_list {\"billFormId\":\"hcdm_adjapprbill\"}", "click billno 0",
            "op donothing_addperson", "select billlistap 0", "close", "set dy_amount 5500 0", "op donothing_openninegridchart"}, lines)));
    }

    @Test
    public void personIsPlacedInTheCellOfItsBusinessDataAndRanked() {
        List<String> out = runGrid("show", "show bizname00", "show personnum00", "show personnum02", "show percentvalue00");
        // The typed 5500 shows as an adjustment of 500.00 at 10.00%, which puts the former amount
        // at 5000. The person lands in cell 00, the only cell counting one.
        assertPrinted(out, "show form hcdm_adjninegrid (ADDNEW) {\"source\":\"adjapprovebill\"}", "standarditem = 4",
            "decisionconfig = 25(DC01)", "xaxis_name = 21", "yaxis_name = 22",
            "row 0: seq=1, rankpicture=A, person_number=E001, person_name=Li Lei, xaxis_bizitem=95, yaxis_bizitem=A, "
                + "standard_item=Base pay, avg_ratio=10.00%, adjratio=10.00%, adjamount=500.00, position=HighPotential-HighPerformance",
            "bizname00.setText = HighPotential-HighPerformance", "personnum00.setText = 1", "personnum02.setText = 0",
            "percentvalue00.setText = 10.00%");
    }

    @Test
    public void personWithoutFormerSalaryRanksWithARangeOfZeroFromTheTabAndTheMenu() {
        String[] lines = {"open bos_list {\"billFormId\":\"hcdm_adjapprbill\"}", "click billno 0", "op donothing_addperson",
            "select billlistap 0,1", "close", "set dy_amount 5500 0", "set dy_amount 6000 1"};
        List<String> out = run(with(AdjDecisionJobsTest.data("ninegrid-twopersons.script"), with(lines, "tab tabap11 tabpageapproval",
            // the chart reopens on the item last shown for the bill (kept across runs): chosen afresh
            "in hcdm_adjninegrid set standarditem null", "in hcdm_adjninegrid set standarditem 4", "in hcdm_adjninegrid show entryentity", "op savedraft", "in hcdm_adjninegrid show adjtotalproportion11",
            "op donothing_openninegridchart", "show entryentity", "show percentvalue11", "show adjtotalproportion00")));
        String hanMei = "row 1: seq=2, rankpicture=B, person_number=E002, person_name=Han Mei, xaxis_bizitem=75, yaxis_bizitem=B, "
            + "standard_item=Base pay, avg_ratio=0.00%, adjratio=0.00%, adjamount=6,000.00";
        // Han Mei has no former salary, so her ratio is 0.00% and her whole 6000 counts as the
        // adjustment. The cell shares come from the adjusted amounts: 6000 / 6500 = 92.31% in cell
        // 11, and 500 / 6500 = 7.69% in cell 00.
        assertPrinted(out, "row 0: seq=1, rankpicture=A, person_number=E001", hanMei, "op savedraft: saved [18]",
            "adjtotalproportion11.setText = 92.31%", "row 0: seq=1, rankpicture=A, person_number=E001", hanMei,
            "percentvalue11.setText = 0.00%", "adjtotalproportion00.setText = 7.69%");
    }

    @Test
    public void amountsTypedBeforeTheChartOpensFromTheMenuStayInTheBillAndTheDraftStoresThem() {
        List<String> out = run(with(AdjDecisionJobsTest.data("ninegrid-twopersons.script"), "open bos_list {\"billFormId\":\"hcdm_adjapprbill\"}",
            "click billno 0", "op donothing_addperson", "select billlistap 0,1", "close", "set dy_amount 5800 0",
            "op donothing_openninegridchart", "show entryentity", "close", "show adjapprdetailentry", "click bar_savedraft", "show totalamount"));
        // The 5800 typed before opening the chart reaches the chart as the final amount, stays in
        // the bill's row after the chart closes, and becomes the draft's total.
        assertPrinted(out, "finalamount=5800", "row 0: dy_amount=5800,", "op savedraft: saved [18]", "totalamount = 5800");
    }

    @Test
    public void configurationsComeFromTheSchemeAndUntickedCellsLeaveTheRanking() {
        List<String> out = runGrid("f7 decisionconfig", "close", "set checkbox00 false", "show entryentity", "show selall", "set selall true",
            "show entryentity");
        // The configuration lookup offers only the scheme's configuration 25. Unticking the
        // person's cell empties the ranking and clears select-all, and ticking select-all brings
        // the person back.
        assertPrinted(out, "f7 decisionconfig filters [id in (25)] -> [DC01]", "entryentity: 0 rows", "selall = false",
            "entryentity: 1 rows", "row 0: seq=1, rankpicture=A, person_number=E001");
    }

    /** The bill's persons added and its nine-grid chart opened, on the data with one text replaced. */
    private static List<String> openChartWith(String from, String to) {
        // The copy keeps the shared DATA array unchanged for the other tests in this class.
        String[] data = DATA.clone();
        for (int i = 0; i < data.length; i++) {
            data[i] = data[i].replace(from, to);
        }
        return run(with(data, "open bos_list {\"billFormId\":\"hcdm_adjapprbill\"}", "click billno 0",
            "op donothing_addperson", "select billlistap 0", "close", "op donothing_openninegridchart", "show entryentity",
            "show personnum00"));
    }

    @Test
    public void aSchemeWithoutDecisionConfigurationsStillOpensTheChart() {
        // The scheme's nine-grid list is replaced by an empty one.
        List<String> out = openChartWith("\"ninegrid\":[{\"adjdecisioncfg\":25,\"xtypeid\":21,\"ytypeid\":22}]",
            "\"ninegrid\":[]");
        // Only the prefixes are checked, because with no configuration the entry count and cell
        // count may be printed empty.
        assertPrinted(out, "show form hcdm_adjninegrid", "op donothing_openninegridchart done", "entryentity: ",
            "personnum00.setText = ");
    }

    @Test
    public void businessDataOutsideTheSchemesPeriodPlacesNobody() {
        // Moving the business date a year back puts it outside the scheme's period, so no cell
        // gets the person.
        List<String> out = openChartWith("\"bizdate\":\"2025-06-30\"", "\"bizdate\":\"2024-06-30\"");
        assertPrinted(out, "entryentity: 0 rows", "personnum00.setText = 0");
        assertNotPrinted(out, "personnum00.setText = 1");
    }

    @Test
    public void littleKCardsWithoutAPositionTypeSaveWhenCardsOfOneTypeStandTogether() {
        List<String> out = run(file("scripts/adjapprbill/littlek-notype.script"));
        // A save with cards of one position type apart is refused. Once they stand together, cards
        // without a type save too.
        assertPrinted(out, "error: 相同“定位类型”的卡片必须相邻，请调整。", "op save: saved [2]", "row 0: seq=1, title=Budget",
            "row 2: seq=3, positiontype=1, title=Average", "op save: saved [3]");
    }
}
