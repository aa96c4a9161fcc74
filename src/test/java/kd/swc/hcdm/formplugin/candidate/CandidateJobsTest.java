/*
 * Runs the candidate salary forms through host scripts, most built on BASE with script and some
 * read from script files. BASE holds a country, an HR org, a currency, a frequency, two standard
 * items, a structure using both, a standard table, a scheme, a candidate with onboarding info and
 * a draft application. Checks read the printed lines, and one also reads the active form's client
 * state through FormHost.
 */
package kd.swc.hcdm.formplugin.candidate;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import host.FormHost;

/** Candidates: salary structures, offers, pay slips, salary setting applications and their lists, run as the host runs them. */
public class CandidateJobsTest {
    /**
     * Ids follow the order of the data lines: country 1, org 2, currency 3, frequency 4, BASE 5,
     * POST 6, structure 7, standard 8, scheme 9 (its sourcevid points to itself), candidate 10,
     * onboarding 11 and application 12. Lines a test adds continue from 13.
     */
    private static final String[] BASE = {
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bos_org {\"number\":\"HR\",\"name\":\"HR org\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\",\"sign\":\"¥\",\"amtprecision\":2}",
        "data hsbs_calfrequency {\"number\":\"M\",\"name\":\"Monthly\",\"country\":1}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":1,\"enable\":\"1\",\"status\":\"C\",\"biztype\":\"1\"}",
        "data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":1,\"enable\":\"1\",\"status\":\"C\",\"biztype\":\"1,2\"}",
        "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"Staff structure\",\"country\":1,\"status\":\"C\",\"enable\":\"1\","
            + "\"entryentity\":[{\"standarditem\":5},{\"standarditem\":6}]}",
        "data hcdm_salarystandard {\"number\":\"STD01\",\"name\":\"Base table\",\"country\":1,\"status\":\"C\",\"enable\":\"1\",\"currency\":3,"
            + "\"frequency\":4}",
        "data hcdm_stdscm {\"number\":\"SCM1\",\"name\":\"Scheme one\",\"country\":1,\"status\":\"C\",\"enable\":\"1\",\"datastatus\":\"1\","
            + "\"sourcevid\":9,\"salaystructure\":[7],\"entryentity\":[{\"salstructurent\":7,\"standarditem\":5,\"salarystandard\":8},"
            + "{\"salstructurent\":7,\"standarditem\":6,\"salarystandard\":8}]}",
        "data hcf_candidate {\"number\":\"C001\",\"name\":\"Li Lei\"}",
        "data hom_onbrdinfo {\"number\":\"OB01\",\"name\":\"Li Lei\",\"candidate\":10,\"enrollstatus\":\"2\",\"employeeno\":\"E001\"}",
        "data hcdm_singlecandsetsalappl {\"billno\":\"APP01\",\"billstatus\":\"A\",\"org\":2,\"country\":1}"};

    private static String[] script(String... lines) {
        // BASE runs ahead of the given steps, so every id above exists before they start.
        return with(BASE, lines);
    }

    @Test
    public void newApplicationTakesTheHrUnitAndTheOffersItemsMatchedToTheStandardAndRefusesAnAmountOverTheMaximum() {
        List<String> out = run(file("scripts/candidate/new-application.script"));
        // The first save fails because there is no candidate, and the HR unit then moves from FIN
        // to HQ. Rows take their currency, frequency and standard from the scheme. An amount over
        // the maximum cancels the save until it is changed, after which the application saves as
        // 23.
        assertPrinted(out, "billstatus = A", "error: 请填写有效的候选人。", "org = 3(FIN)", "org = 2(HQ)",
            "row 0: seq=1, standarditem=10(BASE), currency=8(CNY), frequency=9(M), amount=6000, salarystd=16(STD01), "
                + "salarel={13:[14,15]}, grade=13(G1), rank=14(R1), overstandardtype=1",
            "row 1: seq=2, standarditem=11(POST), currency=8(CNY), frequency=9(M), amount=800", "f7 grade filters [id in (13)] -> [G1]",
            "error: 工号：E001，候选人姓名：Li Lei的定调薪项目Base pay的金额超标准，请调整。", "op save cancelled", "op save: saved [23]");
    }

    @Test
    public void anAmountOverTheMaximumThatTheSchemeAllowsOnlyAsksBeforeSaving() {
        List<String> out = run(file("scripts/candidate/new-application-limits.script"));
        // One item over the maximum still blocks with an error. Another item, Meal, which the
        // scheme only warns about, opens the confirm page, and after continuing the save goes
        // through as 21 with the percentages at ten decimals and overstandardtype 3.
        assertPrinted(out, "error: 工号：E011，候选人姓名：Zhao Yun的定调薪项目Base pay的金额超标准，请调整。", "op save cancelled",
            "show form hsbp_operationconfirm (ADDNEW) {\"title\":\"定调薪项目已超标准，是否继续？\",\"messages\":[\"工号：E011，候选人姓名：Zhao Yun的定调薪项目Meal的金额超标准。\"]",
            "op save: saved [21]", "amount=450, frequency=8(M), currency=7(CNY), salarypercent=1.8000000000, salaryseeprate=2.5000000000, overstandardtype=3");
    }

    @Test
    public void storedApplicationOpensWithItsCandidateAndTheCandidateGetsNoSecond() {
        List<String> out = run(file("scripts/candidate/stored-application.script"));
        assertPrinted(out, "row 0: seq=1, candidate=3(C001), onbrdinfo=5, name=Li Lei", "[hcdm_singlecandsetsalappl] closed",
            "error: 候选人定薪申请单已存在，无法再次创建。", "selectcandidate = null");
        // No error may appear while the stored application is open; the error for a second
        // application comes only after it has closed.
        assertNotPrinted(out.subList(0, out.indexOf("[hcdm_singlecandsetsalappl] closed")), "error");
    }

    @Test
    public void paySlipItemPickerOffersTheItemsOfBusinessTypeOne() {
        List<String> out = run(file("scripts/candidate/payslip.script"));
        // The first lookup excludes item 5, already on the slip, and offers items whose biztype
        // contains 1; once item 6 is added too, only BONUS remains.
        assertPrinted(out, "f7 standarditem filters [(country = 1 OR areatype = '1'), biztype like '%1%', id not in (5)] -> [POST, BONUS]",
            "id not in (5,6)] -> [BONUS]");
    }

    @Test
    public void activityListShowsTheApplicationStatusAndTheApplicationListPinsTheCandidate() {
        List<String> out = run(file("scripts/candidate/lists.script"));
        // APP09 shows an empty status, and the application list pins the candidate name and number
        // columns.
        assertPrinted(out, "candsetsalapplnum=APP01, candsetsalapplstatus=B", "candsetsalapplnum=APP02, candsetsalapplstatus=A",
            "candsetsalapplnum=APP09, candsetsalapplstatus=", "candidate.name(pinned), candidate.number(pinned)",
            "candidate.name=Han Mei, candidate.number=C002");
    }

    @Test
    public void structureItemsComeFromThePickerAndTheListFiltersByCountry() {
        // Adding an item row before a country is set fails. The SG lines become country 13 and
        // structure 14, and the country filter on 13 leaves S02 as the only row.
        List<String> out = run(script("data bd_country {\"number\":\"SG\",\"name\":\"Singapore\"}",
            "data hcdm_salaystructure {\"number\":\"S02\",\"name\":\"SG structure\",\"country\":13,\"status\":\"C\",\"enable\":\"1\"}",
            "open hcdm_salaystructure", "op newentry_base", "set country CN", "op newentry_base", "select billlistap 0,1", "close",
            "show entryentity", "f7 standarditem 0", "close",
            "open bos_list {\"billFormId\":\"hcdm_salaystructure\",\"filterColumnParam\":{\"country\":[\"13\"]}}", "show"));
        assertPrinted(out, "error: 请先填写国家/地区。", "show form list of hsbs_standarditem (lookup)", "entryentity: 2 rows",
            "row 0: seq=1, standarditem=5(BASE)", "row 1: seq=2, standarditem=6(POST)",
            "f7 standarditem filters [(country = 1 OR country is null), id not in (5,6), biztype like '%1%']", "columns [number(pinned)(link), name(pinned)",
            "row 0: number=S02", "1 rows");
    }

    @Test
    public void changingTheItemsOfAStructureAsksBeforeSavingOnlyWhenASchemeUsesIt() {
        // Scheme 9 uses structure 7, so removing an item asks first: the save is cancelled with
        // the message and goes through after answering yes.
        List<String> used = run(script("open hcdm_salaystructure {\"pkId\":7}", "delete entryentity 1", "op save", "answer yes"));
        assertPrinted(used, "message: 当前“定调薪项目”范围发生变动", "op save cancelled", "op save: saved [7]");
        // S03 becomes id 13 and no scheme uses it, so the same change saves without the message.
        List<String> unused = run(script("data hcdm_salaystructure {\"number\":\"S03\",\"name\":\"Spare\",\"country\":1,"
            + "\"entryentity\":[{\"standarditem\":5},{\"standarditem\":6}]}",
            "open hcdm_salaystructure {\"pkId\":13}", "delete entryentity 1", "op save"));
        assertPrinted(unused, "op save: saved [13]");
        assertNotPrinted(unused, "范围发生变动");
    }

    @Test
    public void offerTakesTheSchemeOfTheStructureAndAddsUpAmountsPerCurrencyAndFrequency() {
        // Amounts of the same currency and frequency are added: 5000 + 1200.5 = 6200.5, shown with
        // the currency sign, two decimals and the frequency name.
        List<String> out = run(script("open hcdm_candecidedpage {\"offerCode\":\"OF01\",\"offerId\":77}", "set salaryadjorg HR",
            "set salarystructure S01", "set confirmedamount 5000 0", "set confirmedamount 1200.5 1", "show"));
        assertPrinted(out, "stdscm = 9(SCM1)", "row 0: seq=1, standarditem=5(BASE), currencyent=3(CNY), frequency=4(M), confirmedamount=5000",
            "row 1: seq=2, standarditem=6(POST), currencyent=3(CNY), frequency=4(M), confirmedamount=1200.5");
        // The label text is read from the active form's client state, not from the printed lines.
        assertEquals("¥6,200.50/Monthly", FormHost.active().getClientState().get("amountlab.setText"));
    }

    @Test
    public void changingTheOfferOrganisationAsksAndClearsTheStructure() {
        // The item lookup offers only the structure's items 5 and 6 and leaves out those already
        // in rows. Changing the organisation then asks first, and answering yes clears the
        // structure.
        List<String> out = run(script("open hcdm_candecidedpage {\"offerCode\":\"OF01\",\"offerId\":77}", "set salaryadjorg HR",
            "set salarystructure S01", "f7 standarditem 0", "close", "set salaryadjorg 1", "answer yes", "show salarystructure"));
        assertPrinted(out, "f7 standarditem filters [id in (5,6), id not in (5,6)", "confirm (OKCancel): 切换组织将清除单据信息，是否确认？",
            "salarystructure = null");
    }

    @Test
    public void paySlipRowsAreTheItemsOfTheStructure() {
        // Choosing the structure fills one slip row per structure item, each carrying the chosen
        // currency.
        List<String> out = run(script("open hcdm_candidatebill", "set currency CNY", "set salarystructure S01", "show entryentity",
            "f7 frequency 0"));
        assertPrinted(out, "entryentity: 2 rows", "row 0: currencyent=3(CNY), standarditem=5(BASE)",
            "f7 frequency filters [(country = 1 OR areatype = '1')] -> [M]");
    }

    @Test
    public void paySlipRowsGoWhenTheStructureIsClearedAndComeBackWithAStructure() {
        // Clearing the structure removes both rows, and choosing it again brings them back.
        List<String> out = run(script("open hcdm_candidatebill", "set currency CNY", "set salarystructure S01",
            "set salarystructure null", "show entryentity", "set salarystructure S01", "show entryentity"));
        assertPrinted(out, "entryentity: 0 rows", "entryentity: 2 rows", "row 0: currencyent=3(CNY), standarditem=5(BASE)");
    }

    @Test
    public void aCandidateWithAQualificationButNoEducationGetsItInTheQualificationFields() {
        // Qualification 13 and level 14 belong to candidate 10 through row 15; with no education
        // row, no diploma value is printed.
        List<String> out = run(script("data hbss_ocpqual {\"number\":\"CPA\",\"name\":\"Accountant\"}",
            "data hbss_ocpquallevel {\"number\":\"L1\",\"name\":\"Senior\"}",
            "data hcf_canocpqual {\"candidate\":10,\"ocpqual\":13,\"qualevel\":14}",
            "open hcdm_singlecandsetsalappl", "set selectcandidate OB01", "show candsetsalperson"));
        assertPrinted(out, "row 0: seq=1, candidate=10(C001), onbrdinfo=11, name=Li Lei", "ocpqual=13(CPA), pocpquallevel=14(L1)");
        assertNotPrinted(out, "diploma=");
    }

    @Test
    public void applicationTakesTheCandidateAndStructureThenSavesAndSubmitsAfterTheEntryConfirm() {
        // The first two saves fail, first for the missing candidate and then for the missing
        // structure. Choosing S01 fills in scheme 9 and item rows dated from 2026-12-01, and
        // submit saves after confirming that one candidate has not yet joined.
        List<String> out = run(script("data hbss_empgroup {\"number\":\"EG1\",\"name\":\"Staff\"}",
            "data hbss_depcytype {\"number\":\"DT1\",\"name\":\"Full time\"}", "data haos_adminorghr {\"number\":\"D01\",\"name\":\"Sales\"}",
            "open hcdm_singlecandsetsalappl {\"pkId\":12}", "op save", "set selectcandidate OB01",
            "op save", "set showsalarystructure S01", "set showsetsalaryeffdt 2026-12-01", "set showempgroup EG1", "set showdepcytype DT1",
            "set showadminorg D01", "set org HR", "set amount 8000 0", "set currency CNY 0", "set frequency M 0", "show", "op save", "op submit", "answer yes"));
        assertPrinted(out, "error: 请填写有效的候选人。", "error: 薪酬结构不能为空。", "showstdscmvid = 9(SCM1)",
            "row 0: seq=1, candidate=10(C001), onbrdinfo=11, name=Li Lei, employeeno=E001",
            "row 0: seq=1, standarditem=5(BASE), amount=8000, frequency=4(M), currency=3(CNY), itembsed=2026-12-01",
            "op save: saved [12]", "confirm (OKCancel): 存在1名候选人尚未入职", "op submit: saved [12]");
    }

    @Test
    public void applicationListRefusesNewWithoutLicenceAndRefreshConfirmsThenExports() {
        // APP02 becomes id 13, with one candidate row on structure 7.
        List<String> out = run(script(
            "data hcdm_singlecandsetsalappl {\"billno\":\"APP02\",\"billstatus\":\"A\",\"org\":2,\"country\":1,"
                + "\"candsetsalperson\":[{\"candidate\":10,\"onbrdinfo\":11,\"name\":\"Li Lei\",\"salarystructure\":7}]}",
            "open bos_list {\"billFormId\":\"hcdm_singlecandsetsalappl\"}", "show", "op new", "select billlistap 0", "op submit",
            "answer yes", "op refreshonbrd", "click btnexport", "task", "task"));
        // New is refused because the licence count is 0 of 0. Refresh opens the confirm-and-export
        // page, and the two task steps drive the background export to its download and the closing
        // of its form.
        assertPrinted(out, "columns [billno(link), billstatus, candidate.name(pinned), candidate.number(pinned), name",
            "row 0: billno=APP02, billstatus=A, candidate.name=Li Lei, candidate.number=C001, name=Li Lei, salarystructure=Staff structure",
            "error: 定调薪档案人数（0）已达到许可数量（0），请联系管理员。", "op new cancelled", "存在1名候选人尚未入职", "op submit: saved [13]",
            "show form hcdm_comfirmandexport (ADDNEW) {\"centerContent\":\"共选中1条记录", "show form hcdm_refreshonbrdexport",
            "no background task pending", "download: ", "刷新定薪信息.xlsx", "progress progressbarap: 99%", "[hcdm_refreshonbrdexport] closed");
    }

    @Test
    public void activityListShowsTheHandlersActivitiesDeletesAndEndsAfterConfirm() {
        // This test builds its own data: user 1, activity bases A1 (2) and A2 (3), ACT1 (4) on A1
        // with application 6, ACT2 (5) on A2, and APP01 as 6.
        List<String> out = run("data bos_user {\"number\":\"admin\",\"name\":\"admin\"}",
            "data hcdm_activitybase {\"number\":\"A1\",\"name\":\"Activity one\",\"activitystatus\":\"0\",\"handler\":10}",
            "data hcdm_activitybase {\"number\":\"A2\",\"name\":\"Activity two\",\"activitystatus\":\"0\",\"handler\":99}",
            "data hcdm_candsetsalact {\"number\":\"ACT1\",\"name\":\"Set salary of C001\",\"activitybase\":2,\"candsetsalapplid\":6}",
            "data hcdm_candsetsalact {\"number\":\"ACT2\",\"name\":\"Set salary of C002\",\"activitybase\":3}",
            "data hcdm_singlecandsetsalappl {\"billno\":\"APP01\",\"billstatus\":\"A\"}",
            "open bos_list {\"billFormId\":\"hcdm_candsetsalact\"}", "show", "select billlistap 0", "op createappl", "op deleteappl",
            "answer yes", "op stopcandsetsalact", "answer yes");
        assertPrinted(out, "row 0: number=ACT1", "1 rows", "op createappl cancelled", "confirm (OKCancel): 确认删除选中的1条候选人定薪申请单吗？",
            "success: 删除成功。", "confirm (OKCancel): 当前操作会结束定薪协作", "success: 结束成功。");
        // Only ACT1 is listed. createappl is cancelled for it, while the delete and the end each
        // run only after a confirm.
        assertNotPrinted(out, "ACT2");
    }

    @Test
    public void adminOrganisationsStoredWithoutBoidGiveTheirOwnHrUnit() {
        List<String> out = run(file("scripts/candidate/hrunit-boid.script"));
        // Admin organisations stored without boid give their own HR units, so the org moves from
        // LEG to OPS.
        assertPrinted(out, "error: 请填写有效的候选人。", "org = 3(LEG)", "org = 2(OPS)");
    }
}
