/*
 * Exercises the decision-adjustment revision page and the revision record list, mostly through
 * host scripts and in one test directly through FormHost. OPEN revises record 3000000001 of file
 * 8. Its row is filled from that record and its person, and the record's amount is recalculated
 * against the last earlier record. The other tests cover the following cases: records revised and
 * added from the file page, a person who has a scheme but no structure, a type change that is
 * declined, a save refused with no rows, and a save that takes the salary standard's currency
 * after confirmation.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** Revision of decision-adjustment records and the list of revisions, run as the host runs them. */
public class DecAdjRecordRevisionJobsTest {
    /**
     * Ids follow line order: org 1, CNY 2, USD 3, PROMO 4, HIRE 5, BASE 6, STD1 7 (currency USD),
     * FILE1 8, P1 9. The first record has the explicit id 3000000001, and the unnumbered older
     * record gets 10.
     */
    private static final String[] DATA = {
        "data bos_org {\"number\":\"ORG1\",\"name\":\"Head office\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\"}",
        "data bd_currency {\"number\":\"USD\",\"name\":\"Dollar\"}",
        "data hsbs_salaryadjustrsn {\"number\":\"PROMO\",\"name\":\"Promotion\",\"attributiontype\":\"2\"}",
        "data hsbs_salaryadjustrsn {\"number\":\"HIRE\",\"name\":\"New hire\",\"attributiontype\":\"1\"}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
        "data hcdm_salarystandard {\"number\":\"STD1\",\"name\":\"Base table\",\"currency\":3}",
        "data hcdm_adjfileinfo {\"number\":\"FILE1\",\"name\":\"Ann's file\",\"org\":1,\"boid\":8}",
        "data hcdm_decadjrelperson {\"number\":\"P1\",\"name\":\"Ann\",\"personname\":\"Ann\",\"empnumber\":\"E001\",\"org\":1}",
        "data hcdm_salaryadjrecord {\"id\":3000000001,\"salaryadjfile\":8,\"relpersonid\":9,\"standarditem\":6,\"salaryadjrsn\":4,"
            + "\"salarystd\":7,\"currency\":2,\"amount\":5000,\"bsed\":\"2024-03-01\",\"calctype\":\"2\",\"datasource\":\"1\"}",
        "data hcdm_salaryadjrecord {\"salaryadjfile\":8,\"relpersonid\":9,\"standarditem\":6,\"salaryadjrsn\":5,\"salarystd\":7,"
            + "\"currency\":2,\"amount\":4000,\"bsed\":\"2023-01-01\",\"calctype\":\"2\",\"datasource\":\"1\",\"datastatus\":\"1\"}",
    };

    /**
     * Opens the revision page on record 3000000001 alone, for file 8, with tips hidden.
     */
    private static final String OPEN = "open hcdm_revision {\"type\":\"revise\",\"key_custom_param_fileid\":\"8\","
        + "\"ids\":[3000000001],\"tipsvisible\":false}";

    @Test
    public void reviseFillsRowFromRecordAndRecalculatesFromLastRecord() {
        // Trace: an actual amount of 500 on row 0 with the older record's 4000 as base gives 4500,
        // and 500 / 4000 gives a range of 12.5.
        List<String> out = run(with(DATA, OPEN, "show revisionentry", "set actualamount_r 500 0", "show revisionentry"));
        // the row is the stored record with its person; the last record before it (4000) is the base
        assertPrinted(out, "row 0: seq=1, salaryadjfile_r=8(FILE1), salaryadjfilevid_r=0, standarditem_r=6(BASE), salaryadjrsn_r=4(PROMO)",
            "amount_r=5000", "thisperson=9(P1)", "lastrecord=10()",
            "amount_r=4500", "actualrange_r=12.5", "actualamount_r=500");
    }

    @Test
    public void recordsRevisedAndAddedFromTheFilePageAreStoredAndListed() throws Exception {
        List<String> lines = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("scripts/decadjrecordrevision/revise-from-file.script"))) {
            // Lines starting with # are left out before the remaining script lines are run.
            if (!line.startsWith("#")) {
                lines.add(line);
            }
        }
        List<String> out = run(lines.toArray(new String[0]));
        // One run revises two rows and saves, lists the stored records and the revision, then adds
        // a new record with bsed 2025-01-01, which brings the record list to 3 rows.
        assertPrinted(out, "show form hcdm_revision (EDIT) {\"type\":\"revise\"", "revisionentry: 2 rows", "op donothing_save done",
            "success: 保存成功。", "row 0: number=CAND-001, standarditem=Bonus, amount=5600", "row 1: number=ADJ-001, standarditem=Base salary, amount=900",
            "row 0: salaryadjfile.number=F001, standarditem.name=Bonus, amount=800", "entryentity.amountafter=5600",
            "show form hcdm_revision (ADDNEW) {\"type\":\"addnew\"", "tip: Base salary：", "op donothing_save done",
            "row 0: number=null, standarditem=Base salary, amount=6000, bsed=2025-01-01", "3 rows");
    }

    @Test
    public void revisePageOpensForAPersonWithASchemeButNoStructure() {
        // Adds a country (id 11) and scheme SCM1 (id 12) mapping BASE to STD1, and gives person 9
        // that scheme. The row still opens, with amountlogic taken from the record's 5000.
        List<String> out = run(with(DATA, "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
            "data hcdm_stdscm {\"number\":\"SCM1\",\"name\":\"Scheme one\",\"country\":11,\"status\":\"C\",\"enable\":\"1\","
                + "\"datastatus\":\"1\",\"entryentity\":[{\"standarditem\":6,\"salarystandard\":7}]}",
            "data hcdm_decadjrelperson {\"id\":9,\"number\":\"P1\",\"name\":\"Ann\",\"personname\":\"Ann\",\"empnumber\":\"E001\","
                + "\"org\":1,\"stdscm\":12}",
            OPEN, "show revisionentry"));
        assertPrinted(out, "revisionentry: 1 rows", "standarditem_r=6(BASE)", "stdscm_p=12(SCM1)", "amountlogic=5000");
    }

    @Test
    public void typeChangeAsksFirstAndNoKeepsTheOldType() {
        // Changing the type to HIRE (5) first asks for confirmation; answering no leaves PROMO
        // (4).
        List<String> out = run(with(DATA, OPEN, "set salaryadjrsn_r 5 0", "answer no", "show revisionentry"));
        assertPrinted(out, "confirm (OKCancel): 修改定调薪类型，以下数据存在关联关系，将被清空。", "salaryadjrsn_r=4(PROMO)");
    }

    @Test
    public void saveWithoutRowsIsRefused() {
        // An empty ids list opens the page with no rows, so the save is cancelled.
        List<String> out = run(with(DATA, "open hcdm_revision {\"type\":\"revise\",\"key_custom_param_fileid\":\"8\",\"ids\":[],"
            + "\"tipsvisible\":false}", "op donothing_save"));
        assertPrinted(out, "请按要求填写定调薪数据。", "op donothing_save cancelled");
    }

    @Test
    public void saveTakesTheStandardsCurrencyOnConfirmAndCloses() {
        // The page is opened, as on the platform, from the file's record list inside the file page.
        run(with(DATA, "open hcdm_adjfilepage"));
        FormShowParameter records = new FormShowParameter();
        records.setFormId("hcdm_adjrecordpage");
        FormHost.showForm(FormHost.active(), records);
        FormShowParameter revision = new FormShowParameter();
        revision.setFormId("hcdm_revision");
        revision.setCustomParam("type", "revise");
        revision.setCustomParam("key_custom_param_fileid", "8");
        revision.setCustomParam("ids", Arrays.asList(3000000001L));
        revision.setCustomParam("tipsvisible", false);
        FormHost.showForm(FormHost.active(), revision);
        FormView page = FormHost.active();
        // The first save only asks. Until then the row keeps the record's own currency, CNY (2).
        FormHost.runOn("hcdm_revision", "op donothing_save");
        assertEquals(2L, page.getModel().getEntryRowEntity("revisionentry", 0).getLong("currency_r.id"));
        // After yes, the row takes USD (3), the currency of STD1, the save runs again and the page
        // is no longer found.
        FormHost.runOn("hcdm_revision", "answer yes");
        // the row takes the salary standard's currency, the save runs again and the page closes
        assertEquals(3L, page.getModel().getEntryRowEntity("revisionentry", 0).getLong("currency_r.id"));
        assertNull(FormHost.findView(page.getPageId()));
    }

    @Test
    public void revisionListShowsTheFilesRevisionsWithRangeNames() {
        // Runs without DATA, so ids restart: grades 1 to 3, PROMO 4, BASE 5, FILE1 6, FILE2 7. The
        // adjFileIdList of [6] keeps only FILE1's revision.
        List<String> out = run(
            "data hcdm_salarygradeentrytodb {\"number\":\"G1\",\"name\":\"Grade 1\"}",
            "data hcdm_salarygradeentrytodb {\"number\":\"G2\",\"name\":\"Grade 2\"}",
            "data hcdm_salarygradeentrytodb {\"number\":\"G3\",\"name\":\"Grade 3\"}",
            "data hsbs_salaryadjustrsn {\"number\":\"PROMO\",\"name\":\"Promotion\",\"attributiontype\":\"2\"}",
            "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base salary\"}",
            "data hcdm_adjfileinfo {\"number\":\"FILE1\",\"name\":\"Ann's file\"}",
            "data hcdm_adjfileinfo {\"number\":\"FILE2\",\"name\":\"Bob's file\"}",
            "data hcdm_revisionrecord {\"salaryadjfile\":6,\"standarditem\":5,\"salaryadjrsn\":4,\"amount\":5000,"
                + "\"amountstdrange\":\"{\\\"amountStdNoUseRangeList\\\":[{\\\"key\\\":1,\\\"value\\\":2}]}\",\"entryentity\":[{"
                + "\"salaryadjrsnafter\":4,\"amountafter\":5200,"
                + "\"amountstdrangeafter\":\"{\\\"amountStdNoUseRangeList\\\":[{\\\"key\\\":2,\\\"value\\\":3}]}\"}]}",
            "data hcdm_revisionrecord {\"salaryadjfile\":7,\"standarditem\":5,\"salaryadjrsn\":4,\"amount\":4000,"
                + "\"entryentity\":[{\"amountafter\":4100}]}",
            "open bos_list {\"billFormId\":\"hcdm_revisionrecord\",\"adjFileIdList\":[6]}", "show");
        // The range keys 1 and 2 show as Grade 1-Grade 2 before the change, and keys 2 and 3 show
        // as Grade 2-Grade 3 after it.
        assertPrinted(out, "row 0: salaryadjfile.number=FILE1, standarditem.name=Base salary, amount=5000, "
            + "amountstdrangeshow=Grade 1-Grade 2, entryentity.amountafter=5200, amountstdrangeshowafter=Grade 2-Grade 3", "1 rows");
        assertNotPrinted(out, "FILE2");
    }
}
