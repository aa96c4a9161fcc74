/*
 * Drives the salary sync forms through host scripts built from shared data arrays. SYNCED adds the
 * tool steps that generate and push event 14 on top of DATA. preview then opens the batch list
 * with PARAM and clicks into batch 18. Tests add their own steps through with and check the
 * printed lines. Several tests withdraw rights through PermissionServiceHelper, and those
 * revocations last beyond a single run, so every test is followed by a restore.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Salary data sync: sync bills and lists, details and their export, the preview, templates and the field tree. */
public class AdjSalSynJobsTest {
    /**
     * Sync parameter row for group adjsalsyn, key enablerange, value 1. The sync lists and
     * operations only work with it in place, and one test disables it by rewriting the value to 3.
     */
    private static final String PARAM = "data hsbs_salaryparam {\"paramgroup\":\"adjsalsyn\",\"paramkey\":\"enablerange\",\"paramvalue\":\"1\"}";

    /** Event 15 (a candidate application) with two adjustment records; the setting maps only BASE to a business item. */
    private static final String[] DATA = {
        "data bos_org {\"number\":\"ORG1\",\"name\":\"Head office\"}",
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bd_currency {\"number\":\"CNY\",\"name\":\"Yuan\",\"amtprecision\":2}",
        "data hrpi_person {\"number\":\"P1\",\"name\":\"Li Lei\"}",
        "data hrpi_employee {\"number\":\"E1\",\"name\":\"Li Lei\",\"empnumber\":\"E0001\"}",
        "data haos_adminorghr {\"number\":\"AO1\",\"name\":\"Sales\"}",
        "data hrpi_depemp {\"number\":\"D1\",\"name\":\"Li Lei\",\"person\":4,\"employee\":5,\"adminorg\":6}",
        "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"Staff structure\",\"country\":2}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":2}",
        "data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":2}",
        "data hsbs_bizitem {\"number\":\"BI01\",\"name\":\"Monthly base\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hcdm_salaryadjfield {\"number\":\"amount\",\"name\":\"Adjusted amount\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hsbs_bizitemprop {\"id\":1500000000001,\"number\":\"PROP1\",\"name\":\"Amount property\"}",
        "data hcdm_adjfileinfo {\"number\":\"F1\",\"name\":\"File of Li Lei\",\"org\":1,\"country\":2,\"employee\":5,\"depemp\":7,"
            + "\"person\":4,\"salaystructure\":8}",
        "data hcdm_singlecandsetsalappl {\"billno\":\"SCA-001\",\"billstatus\":\"C\",\"org\":1,\"country\":2}",
        "data hcdm_salaryadjrecord {\"bussinessid\":14,\"datasource\":\"2\",\"salaryadjfile\":13,\"standarditem\":9,\"amount\":8000.456,"
            + "\"currency\":3,\"bsed\":\"2026-01-01\"}",
        "data hcdm_salaryadjrecord {\"bussinessid\":14,\"datasource\":\"2\",\"salaryadjfile\":13,\"standarditem\":10,\"amount\":500,"
            + "\"currency\":3,\"bsed\":\"2026-01-01\"}",
        "data hcdm_adjsalarysynset {\"number\":\"SET1\",\"name\":\"China sync\",\"country\":2,\"enable\":\"1\",\"status\":\"C\","
            + "\"entryentity\":[{\"salarystditem\":9,\"bizitem\":11},{\"salarystditem\":10}],"
            + "\"fieldentry\":[{\"salaryadjfield\":12,\"bizitemprop\":1500000000001}]}"};

    /** Generates and pushes event 14: batch 18, details 19 (synced) and 20 (failed). */
    private static final String[] SYNCED = with(DATA, "open hcdm_adjsalsyntools", "set regeneventid 14", "click regenbuttonap",
        "set repusheventid 14", "click repushbuttonap", "close");

    /** The batch list with the preview of batch 18 open: its bill and its detail list inside. */
    private static String[] preview(String... lines) {
        // Ids named in DATA follow the order of its data lines, and a row given an explicit id
        // does not advance the count. That gives org 1, country 2, currency 3, person 4, item BASE
        // 9, POST 10, business item 11, file 13, application 14, records 15 and 16 and setting 17,
        // so the batch is 18 and its details are 19 and 20.
        String[] start = with(SYNCED, PARAM, "open bos_list {\"billFormId\":\"hcdm_adjsalsyn\"}", "click batchnumber 0");
        // The caller's lines run after batch 18's preview has opened, so they start on the preview
        // form.
        return with(start, lines);
    }

    @After
    public void restorePermissions() {
        // Revocations made in one test would otherwise still apply to every later test.
        PermissionServiceHelper.restoreAll();
    }

    @Test
    public void toolsGenerateAndPushAnEventsSyncData() {
        // Regenerating event 14 after its push, and generating event 99, which has no records, are
        // run in the same script to reach both refusals.
        List<String> out = run(with(DATA, "open hcdm_adjsalsyntools", "set regeneventid 14", "click regenbuttonap", "show regenresult",
            "set repusheventid 14", "click repushbuttonap", "show repushresult", "click regenbuttonap", "show regenresult",
            "set regeneventid 99", "click regenbuttonap", "show regenresult"));
        // Each result reads as message, success flag and count. Generation makes 2 rows, and the
        // push reports one of the 2 as failed because the POST item maps to no business item in
        // the setting. The later attempts report 0.
        assertPrinted(out, "regenresult = 生成成功。:true:2", "repushresult = 1条数据同步失败。:false:2",
            "regenresult = 事件的数据已同步，不能重新生成。:false:0", "regenresult = 事件99没有定调薪记录。:false:0");
    }

    @Test
    public void batchListOpensThePreviewAndTheBatchShowsItsSyncTimes() {
        // After closing the preview the batch list is shown, and then batch 18 is opened directly
        // to read its sync count and click its label.
        List<String> out = run(preview("close", "show", "close", "open hcdm_adjsalsyn {\"pkId\":18}", "show syntimesshow",
            "click syntimeslab"));
        // The preview receives pkid "18" as a string, while the detail list receives 18 as a
        // number; syntimes is 1 after the single push.
        assertPrinted(out, "show form hcdm_adjsalsynpreview (ADDNEW) {\"pkid\":\"18\"}", "show form hcdm_adjsalsyn (VIEW) {} pkId=18",
            "show form list of hcdm_adjsalsyndetail {\"pkid\":18}", "row 0: batchnumber=ADJSYN", "org=Head office, country=China, "
                + "adjsalarysynset=China sync, srcbill=SCA-001, syntimes=1",
            "syntimesshow = 1", "show form hcdm_adjsalsyntimes (VIEW) {\"pkid\":18}");
    }

    @Test
    public void withoutTheSyncParameterListsDoNotOpenAndOperationsAreRefused() {
        // PARAM with its value changed from 1 to 3, so the parameter is off. The setting form
        // still opens, but adding a business item fails.
        List<String> out = run(with(DATA, PARAM.replace(":\"1\"}", ":\"3\"}"), "open bos_list {\"billFormId\":\"hcdm_adjsalsyn\"}",
            "open bos_list {\"billFormId\":\"hcdm_adjsalarysynset\"}", "open hcdm_adjsalarysynset", "set country CN",
            "click bar_addbizitem"));
        // Both lists are cancelled with the not-enabled message, and the add-item operation is
        // cancelled after the parameter error.
        assertPrinted(out, "open list of hcdm_adjsalsyn cancelled: 薪酬基础服务未启用，无法打开“定调薪数据集成”页面。",
            "open list of hcdm_adjsalarysynset cancelled: 薪酬基础服务未启用", "error: “薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。",
            "op donothing_addbizitem cancelled");
    }

    @Test
    public void theSourceBillLinkNeedsTheRightToViewTheBill() {
        // The item id is passed through as it stands; without it on the application entity, the
        // source bill link only tips.
        PermissionServiceHelper.revoke("hcdm_singlecandsetsalappl", "47150e89000000ac");
        List<String> out = run(preview("close", "click srcbill 0"));
        assertPrinted(out, "tip: 无来源单据的查看权限，请联系管理员。");
        // The refusal has to stop before any form opens.
        assertNotPrinted(out, "show form hcdm_singlecandsetsalappl");
    }

    @Test
    public void theSourceBillLinkOpensTheApplication() {
        List<String> out = run(preview("close", "click srcbill 0", "show billno"));
        // The link opens application 14, the bussinessid stored on both records, in add-new mode
        // and shows its bill number.
        assertPrinted(out, "show form hcdm_singlecandsetsalappl (ADDNEW) {} pkId=14", "billno = SCA-001");
    }

    @Test
    public void detailListShowsTheBatchsDetailsAndADetailShowsItsFieldValues() {
        // The in bos_list prefix sends each step to the detail list inside the preview instead of
        // to the preview itself.
        List<String> out = run(preview("in bos_list show", "in bos_list select billlistap 0", "in bos_list op view", "show"));
        // Row 0 (BASE, 8000.456) is synced with status 1, and row 1 (POST) fails with status 2 and
        // a remark because it has no business item. The detail view receives a headMap tying
        // basisfield_amount to property 1500000000001 and the field name. FINALAMOUNT rounds
        // 8000.456 to the currency's 2 decimals, giving 8000.46, while basisfield_amount keeps the
        // stored value.
        assertPrinted(out, "row 0: adjfile.person.name=Li Lei, employee.empnumber=E0001, batchnumber=查看, salarystditem=Base pay, "
                + "bizitem=Monthly base, amount=8000.456, synstatus=1",
            "row 1: adjfile.person.name=Li Lei, employee.empnumber=E0001, batchnumber=查看, salarystditem=Post pay, bizitem=null, "
                + "amount=500, synstatus=2, remark=未设置业务项目。",
            "show form hcdm_adjsalsyndetail (VIEW) {\"pkid\":18,\"headMap\":\"{\\\"basisfield_amount\\\":[\\\"1500000000001\\\","
                + "\\\"Adjusted amount\\\"]}\"} pkId=19",
            "adminorg = 6(AO1)", "bizdatatmplnumber=BI01, bizdatatmplname=Monthly base, salarystditemnumber=BASE, "
                + "salarystditemname=Base pay, currency_view=3(CNY), FINALAMOUNT=8000.46, effectivedate=2026-01-01, salarytype=Staff structure",
            "basisfield_amount = 8000.456", "hidden [], disabled []");
    }

    @Test
    public void detailExportSpreadsTheFieldValuesIntoColumns() {
        List<String> out = run(preview("in bos_list export"));
        // The mapped field's value, carried in fieldmappingvalue, gets its own column headed by
        // the field name, so 8000.456 appears twice in row 1 and no column is hidden.
        assertPrinted(out, "export fields adjfile.person.name,employee.empnumber,batchnumber,salarystditem,bizitem,amount,synstatus,remark,"
                + "fieldmappingvalue,salaystructure", "download: ",
            "file row 0: 姓名 | 工号 | 批次号 | 薪酬项目 | 业务项目 | 金额 | 同步状态 | 备注 | Adjusted amount",
            "file row 1: Li Lei | E0001 | ADJSYN", "| Base pay | Monthly base | 8000.456 | 1 |  | 8000.456", "file hidden columns []");
    }

    @Test
    public void withoutTheRightToViewFilesTheBatchAndSalaryColumnsAreHidden() {
        // Withdrawing this right on the sync bill blanks the batch number in the list and hides
        // the amount column in the export.
        PermissionServiceHelper.revoke("hcdm_adjsalsyn", "hcdm_adjsalsyn_viewadjfile");
        List<String> out = run(preview("in bos_list show", "in bos_list export", "in bos_list select billlistap 0", "in bos_list op view"));
        // Column 5, counted from 0 in the header order, is the amount column.
        assertPrinted(out, "employee.empnumber=E0001, batchnumber=null, salarystditem=Base pay",
            "file row 1: Li Lei | E0001 | ADJSYN", "| Base pay | Monthly base |  | 1 |", "file hidden columns [5]");
        // Restoring before the next revoke means the second run lacks only the right on the
        // adjustment files.
        PermissionServiceHelper.restoreAll();
        PermissionServiceHelper.revoke("hcdm_adjfileinfo", "47150e89000000ac");
        out = run(preview("in bos_list select billlistap 0", "in bos_list op view"));
        // Without that right, opening the detail is refused and no detail form appears.
        assertPrinted(out, "error: 您没有该员工定调薪数据权限。");
        assertNotPrinted(out, "show form hcdm_adjsalsyndetail (VIEW)");
    }

    @Test
    public void onlyFailedDetailsAreGivenUpAfterConfirming() {
        // Row 0 is the synced BASE detail, so giving it up only tips and is cancelled. Row 1
        // failed, so the confirm appears, and the operation runs after answering ok.
        List<String> out = run(preview("in bos_list select billlistap 0", "in bos_list op donothing_giveupsyn",
            "in bos_list select billlistap 1", "in bos_list op donothing_giveupsyn", "in bos_list answer ok"));
        assertPrinted(out, "tip: 请选择“同步失败”的数据进行放弃同步操作。", "op donothing_giveupsyn cancelled",
            "confirm (OKCancel): 放弃同步后将不再同步所选数据，是否继续？", "op donothing_giveupsyn cancelled",
            "[hcdm_adjsalsyndetail list] op donothing_giveupsyn done", "[hcdm_adjsalsynpreview] op refresh done");
        // Once this permission item is revoked on the sync bill, the same confirmed give-up on a
        // failed detail ends in a permission error.
        PermissionServiceHelper.revoke("hcdm_adjsalsyn", "2NQ=8HI3ND3L");
        out = run(preview("in bos_list select billlistap 1", "in bos_list op donothing_giveupsyn", "in bos_list answer ok"));
        assertPrinted(out, "error: 无“定调薪数据同步”的“放弃同步”权限，请联系管理员。");
    }

    @Test
    public void previewPassesRefreshesToItsPagesAndClosingRefreshesTheBatchList() {
        // Sync with nothing selected fails inside the detail list, and donothing_close on the
        // preview leads to the refreshes listed below.
        List<String> out = run(preview("in bos_list op donothing_syndata", "op donothing_close"));
        // The bracketed prefix names the form that printed each line. The refresh passes from the
        // detail list to the batch and the preview, and after the preview closes it reaches the
        // batch list.
        assertPrinted(out, "[hcdm_adjsalsyndetail list] op donothing_syndata failed: 请选择待同步或同步失败的数据。", "[hcdm_adjsalsyndetail list] op refresh done",
            "[hcdm_adjsalsyn] op refresh done", "[hcdm_adjsalsynpreview] op donothing_refreshsynpage done",
            "[hcdm_adjsalsynpreview] closed", "[hcdm_adjsalsyn list] op donothing_refresh done", "[hcdm_adjsalsyn list] op refresh done");
    }

    /** Items, fields, data types, message template, a person (employment 3) and a role (4) for sync settings. */
    private static final String[] TMPL = {PARAM,
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data hrpi_person {\"number\":\"P1\",\"name\":\"Li Lei\"}",
        "data hrpi_depemp {\"number\":\"D1\",\"name\":\"Li Lei\",\"person\":3}",
        "data hrpi_depempf7query {\"id\":4,\"number\":\"D1\",\"name\":\"Li Lei\",\"person\":3}",
        "data hbpm_workroleshrallright {\"number\":\"R1\",\"name\":\"Payroll clerk\"}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":2,\"biztype\":\"1\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hsbs_standarditem {\"number\":\"BONUS\",\"name\":\"Bonus\",\"country\":2,\"biztype\":\"2\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hsbs_datatype {\"number\":\"amount\",\"name\":\"Amount\"}",
        "data hsbs_datatype {\"number\":\"text\",\"name\":\"Text\"}",
        "data hsbs_datatype {\"number\":\"date\",\"name\":\"Date\"}",
        "data hcdm_salaryadjfield {\"number\":\"amount\",\"name\":\"Adjusted amount\",\"enable\":\"1\",\"status\":\"C\"}",
        "data hsbs_bizitemprop {\"number\":\"PAMT\",\"name\":\"Amount property\",\"usetype\":\"1\",\"datatype\":8}",
        "data hsbs_bizitemprop {\"number\":\"PDATE\",\"name\":\"Date property\",\"usetype\":\"1\",\"datatype\":10}",
        "data msg_template {\"number\":\"MT1\",\"name\":\"Sync notice\",\"msgentity\":\"hcdm_adjsalarysynset\"}",
        "data hsbs_bizitem {\"number\":\"BI01\",\"name\":\"Monthly base\",\"country\":2,\"enable\":\"1\",\"status\":\"C\"}",
        "open hcdm_adjsalarysynset", "set number SET1", "set name China sync", "set country CN"};

    @Test
    public void aSyncTemplateMapsItemsAndFieldsAndKeepsItsReceivers() {
        // Ids in TMPL follow its line order: parameter 1, country 2, person 3, assignment 4 (the
        // f7 query row repeats it as an explicit id), role 5, BASE 6, BONUS 7, data types 8 to 10,
        // field 11, properties 12 and 13, template 14 and business item 15, so the saved setting
        // becomes 16. Setting issendmsg to true makes the template and receivers required.
        List<String> out = run(with(TMPL, "set issendmsg true", "show", "click bar_addbizitem", "show", "select billlistap 0", "close",
            "click bar_addfield", "select billlistap 0", "close", "f7 bizitem 0", "close", "set bizitem BI01 0", "f7 bizitemprop 0",
            "close", "set bizitemprop PAMT 0", "f7 msgnotifytmpl", "close", "set msgnotifytmpl MT1", "click msgrecipients", "set byperson true",
            "set person D1", "set byrole true", "set role R1", "click btnok", "show", "op save", "close",
            "open hcdm_adjsalarysynset {\"pkId\":16}", "show", "click msgrecipients", "show", "close", "close",
            "open bos_list {\"billFormId\":\"hcdm_adjsalarysynset\"}", "export"));
        // The property lookup allows only data types 8 and 9, so PAMT (type 8) is offered and
        // PDATE (type 10) is not. The receiver form gets empty hideData the first time and the
        // stored ids 4 and 5 when the setting is reopened. Receivers are joined with ; on the form
        // and with , in the export.
        assertPrinted(out, "hidden [summaryap], disabled [], must input [country, msgnotifytmpl, msgrecipients]",
            "show form list of hsbs_standarditem (lookup)", "row 0: number=BASE", "1 rows",
            "f7 bizitem filters [(country = 2 OR country is null), enable = '1', status = 'C', id not in ()] -> [BI01]",
            "f7 bizitemprop filters [usetype = '1', id not in (0), datatype.id in (8,9)] -> [PAMT]",
            "f7 msgnotifytmpl filters [msgentity = 'hcdm_adjsalarysynset'] -> [MT1]",
            "show form hcdm_adjsalsynsetrec (ADDNEW) {\"hideData\":\"{\\\"role\\\":\\\"\\\",\\\"person\\\":\\\"\\\"}\"}",
            "msgrecipients = Li Lei;Payroll clerk", "recpersonhide = 4", "recrolehide = 5", "row 0: seq=1, salarystditem=6(BASE), bizitem=15(BI01)",
            "row 0: seq=1, salaryadjfield=11(amount), bizitemprop=12(PAMT)", "adjsalsynsetperson: 1 rows", "personid=4",
            "op save: saved [16]", "msgrecipients = Li Lei;Payroll clerk", "hidden [], disabled [], must input [country, msgnotifytmpl, msgrecipients]",
            "show form hcdm_adjsalsynsetrec (ADDNEW) {\"hideData\":\"{\\\"role\\\":\\\"5\\\",\\\"person\\\":\\\"4\\\"}\"}",
            "byperson = true", "person = [4(D1)]", "role = [5(R1)]",
            "file row 0: number | name | country | msgrecipients", "file row 1: SET1 | China sync | China | Li Lei,Payroll clerk");
    }

    @Test
    public void receiversConfirmedAgainOnASavedSettingAreKeptOnce() {
        // Confirming the receivers again on the saved setting 16 must not duplicate them: the
        // person and role tables each keep 1 row.
        List<String> out = run(with(TMPL, "set issendmsg true", "set msgnotifytmpl MT1", "click msgrecipients", "set byperson true",
            "set person D1", "set byrole true", "set role R1", "click btnok", "op save", "close",
            "open hcdm_adjsalarysynset {\"pkId\":16}", "click msgrecipients", "click btnok", "show"));
        assertPrinted(out, "op save: saved [16]", "msgrecipients = Li Lei;Payroll clerk", "adjsalsynsetperson: 1 rows", "personid=4",
            "adjsalsynsetrole: 1 rows", "roleid=5");
    }

    @Test
    public void receiversNeedRowsForEachTickedKindAndUntickingClearsThem() {
        // With issendmsg false, the template and receivers are disabled. Confirming a ticked kind
        // with no rows gives an error, and unticking person clears the person already chosen.
        List<String> out = run(with(TMPL, "set issendmsg false", "show", "click msgrecipients", "set byperson true", "click btnok",
            "set person D1", "set byperson false", "show person", "set byrole true", "click btnok", "set byrole false", "click btnok", "show"));
        assertPrinted(out, "disabled [msgnotifytmpl, msgrecipients], must input [country]", "error: 请选择人员",
            "person = []", "error: 请选择角色", "[hcdm_adjsalsynsetrec] closed");
        // The receiver form closes without ever writing a receivers value back to the setting.
        assertNotPrinted(out, "msgrecipients = ");
    }

    @Test
    public void fieldTreeListsFieldsInTheirOrderAndHidesSubLevelsInALookup() {
        // The fields are stored out of order (index 3, 1, 2), so the listed order 1, 2, 3 shows
        // the list sorting by index.
        List<String> out = run("data hcdm_salaryadjfieldgroup {\"number\":\"G1\",\"name\":\"Adjustment\"}",
            "data hcdm_salaryadjfield {\"number\":\"bsed\",\"name\":\"Effective date\",\"group\":1,\"index\":3}",
            "data hcdm_salaryadjfield {\"number\":\"amount\",\"name\":\"Adjusted amount\",\"group\":1,\"index\":1}",
            "data hcdm_salaryadjfield {\"number\":\"salaryadjrsn\",\"name\":\"Adjustment reason\",\"group\":1,\"index\":2}",
            "open bos_list {\"billFormId\":\"hcdm_salaryadjfield\"}", "show", "close",
            "open bos_list {\"billFormId\":\"hcdm_salaryadjfield\",\"lookUp\":true}", "show");
        assertPrinted(out, "row 0: number=amount", "row 1: number=salaryadjrsn", "row 2: number=bsed, name=Effective date, group=Adjustment, "
            + "index=3", "3 rows", "show form list of hcdm_salaryadjfield (lookup)", "row 0: number=amount", "hidden [iscontainlower]");
        // Only the lines printed before the plain list closes are checked, so the lookup's hidden
        // column does not count. If that close line were absent, indexOf would return -1 and
        // subList would throw.
        assertNotPrinted(out.subList(0, out.indexOf("[hcdm_salaryadjfield list] closed")), "hidden [iscontainlower]");
    }

    @Test
    public void fieldTreeListsTheGroupsInOrderAndANodeFiltersTheFields() {
        List<String> out = run(file("scripts/adjsalsyn/field-tree.script"));
        // Node 0 comes first and the groups follow in their order. Node 1 limits the list to its 3
        // fields, and node 0 clears the filter so all 4 fields show.
        assertPrinted(out, "tree [0 全部, 2 Basic, 1 Adjustment], focus 0", "tree node 1 filters the list: [group = 1]",
            "row 2: number=bsed", "3 rows", "tree node 0 filters the list: []", "row 3: number=currency", "4 rows");
    }

    @Test
    public void aStoredSettingsSummaryShowsItsVersionDatesCreatorAndModifier() {
        List<String> out = run(file("scripts/adjsalsyn/summary.script"));
        // The label texts are built from the stored version, the effective range joined with ~,
        // and each user's name followed by a date.
        assertPrinted(out, "versionlab.setText = V0002", "effdatelab.setText = 2026-01-01 ~ 2999-12-31",
            "creatorlab.setText = Wang Fang 2025-12-01", "modifierlab.setText = Zhao Lei 2026-02-15", "creatorlab.setText = Zhao Lei 2026-02-20",
            "hidden [summaryap]");
    }

    @Test
    public void aSaveStampsTheSettingsCreatorAndModifierAndASecondSaveOnlyItsModifier() {
        // Today's date in the yyyy-MM-dd form the labels use, so stamps made while the test runs
        // can be matched.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        List<String> out = run(file("scripts/adjsalsyn/setting-save-stamps.script"));
        // A new setting, saved as 5, gets admin and today as both creator and modifier. Saving the
        // stored setting 4 again keeps its creator and replaces only the modifier.
        assertPrinted(out, "op save failed: 请填写“country”。", "op save: saved [5]", "creatorlab.setText = admin " + today,
            "modifierlab.setText = admin " + today, "op save: saved [4]", "creatorlab.setText = Liu Yang 2025-11-03",
            "modifierlab.setText = admin " + today);
    }
}
