/*
 * Drives the salary adjustment confirmation flow through the host script runner, from template
 * editing and sending confirmations to printing, offline confirmation and the employee's login,
 * check and password pages. Each test feeds data records and user actions to run, often after one
 * of the two shared fixtures via with, and then checks the printed output lines. Records get ids
 * in the order their data lines appear, so later lines and assertions refer to them by those ids.
 * Permissions revoked inside a test are restored after each test.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Confirmation templates, the confirmations of an adjustment bill and the employee's pages, run as the host runs them. */
public class AdjConfirmJobsTest {
    /** A bill (id 4) with two adjustment persons (9, 10); their confirmation persons get ids 11 and 12. */
    private static final String[] BILL = {
        "data hsbs_salaryadjustrsn {\"number\":\"R01\",\"name\":\"Annual raise\"}",
        "data hcdm_adjconfirmtpl {\"number\":\"TPL1\",\"name\":\"Notice\",\"content\":\"Dear {personname} ({personnumber}): "
            + "{salaryadjrsn} from {effectivedate}\",\"buttonselect\":\"1,2\"}",
        "data hcdm_salaryadjscm {\"number\":\"SCM1\",\"name\":\"Raise scheme\",\"adjconfirmtpl\":2,\"passwordtype\":\"2\"}",
        "data hcdm_adjapprbill {\"billno\":\"ADJ-001\",\"salaryadjscm\":3,\"adjconfirmtpl\":2,\"salaryadjrsn\":1,"
            + "\"effectivedate\":\"2026-07-01\"}",
        "data hrpi_person {\"number\":\"P1\",\"name\":\"Li Lei\",\"phone\":\"13800000001\"}",
        "data hrpi_person {\"number\":\"P2\",\"name\":\"Han Mei\",\"phone\":\"13800000002\"}",
        "data hrpi_employee {\"empnumber\":\"E001\",\"person\":5}",
        "data hrpi_employee {\"empnumber\":\"E002\",\"person\":6}",
        "data hcdm_adjapprperson {\"adjapprbill\":4,\"person\":5,\"employee\":7,\"name\":\"Li Lei\",\"number\":\"E001\"}",
        "data hcdm_adjapprperson {\"adjapprbill\":4,\"person\":6,\"employee\":8,\"name\":\"Han Mei\",\"number\":\"E002\"}",
        "open hcdm_adjconfirm {\"pkId\":4}", "click buttonap2", "click tabap1 tab_all"};

    /** One confirmation person (id 4), sent and not confirmed. */
    private static final String[] PERSON = {
        "data hsbs_salaryadjustrsn {\"number\":\"R01\",\"name\":\"Annual raise\"}",
        "data hcdm_adjconfirmtpl {\"number\":\"TPL1\",\"name\":\"Notice\",\"content\":\"Dear {personname}: {salaryadjrsn}\","
            + "\"buttonselect\":\"1,2\"}",
        "data hcdm_adjapprbill {\"billno\":\"ADJ-001\",\"adjconfirmtpl\":2,\"salaryadjrsn\":1}",
        "data hcdm_adjconfirmperson {\"adjapprovalbill\":3,\"name\":\"Li Lei\",\"number\":\"E001\",\"phone\":\"13800000001\","
            + "\"confirmstatus\":\"0\",\"issend\":\"1\",\"passwordtype\":\"2\"}"};

    /**
     * Runs after every test so that a permission revoked in one test cannot leak into the tests
     * that follow.
     */
    @After
    public void restorePermissions() {
        PermissionServiceHelper.restoreAll();
    }

    /**
     * Records 1 and 2 are message templates and record 3 is the confirmation template opened here.
     */
    @Test
    public void templateShowsVariablesByCaptionAndStoresThemByKey() {
        List<String> out = run("data msg_template {\"number\":\"MT1\",\"msgentity\":\"hcdm_adjconfirmperson\"}",
            "data msg_template {\"number\":\"MT2\",\"msgentity\":\"hsas_payslip\"}",
            "data hcdm_adjconfirmtpl {\"number\":\"TPL1\",\"content\":\"Dear {personname}\"}",
            "open hcdm_adjconfirmtpl {\"pkId\":3}", "f7 msgtemplate", "close", "show richtexteditorap", "click personnumber",
            "click bar_save", "show content");
        // Only MT1 is offered, because MT2's entity is outside the filter. The editor shows a
        // variable by its caption, while the saved content keeps the key, with the clicked
        // personnumber appended.
        assertPrinted(out, "f7 msgtemplate filters [msgentity in (hcdm_adjconfirmtpl,hcdm_adjconfirmperson)] -> [MT1]",
            "richtexteditorap.setText = Dear {姓名}", "op save: saved [3]", "content = Dear {personname}{personnumber}");
    }

    /**
     * Sends with nothing selected, then row 0 alone, then both rows twice, so the row that is
     * already sent is refused each time.
     */
    @Test
    public void confirmationsAreMadeFromTheBillAndSentOnceToWhoIsSelected() {
        List<String> out = run(with(BILL, "show confirmentry", "op donothing_sendconfirm", "select confirmentry 0",
            "op donothing_sendconfirm", "show tabap1", "show feedback_unconfirmed", "select confirmentry 0,1",
            "op donothing_sendconfirm", "select confirmentry 0,1", "op donothing_sendconfirm", "click tabap1 tab_hassent",
            "show confirmentry"));
        // After the single send, the tabs count one waiting and one sent, and the unconfirmed
        // feedback stays at 2 because nobody has confirmed yet. Sending rows 0 and 1 gives only
        // partial success, since row 0 is already sent. Repeat send stays locked on a row until
        // that row has been sent.
        assertPrinted(out, "confirmentry: 2 rows", "row 0: confirm_adjfile_id=0, adjconfirmperson_id=11, attachmentnum=0, issendtext=待发送, adjconfirmperson=11(E001), "
            + "operationcolumnap=[donothing_preview, donothing_repeatsend(locked),",
            "tip: 请选择要执行的数据。", "success: 发送成功",
            "tabap1.addItems = [tab_all:全部, tab_waitsend:待发送(1), tab_hassent:已发送(1), tab_offlineconfirm:线下确认(0)]",
            "feedback_unconfirmed.setText = 2", "success: 部分发送成功", "error: 只能对未发送状态的人员进行调薪确认操作。",
            "confirmentry: 2 rows", "issendtext=已发送, adjconfirmperson=11(E001), operationcolumnap=[donothing_preview, donothing_repeatsend,",
            "issendtext=已发送, adjconfirmperson=12(E002)");
    }

    /**
     * The offline confirmation person picker is filtered to this bill (id 4) and to persons with
     * confirmstatus '0'. Picking list index 1 selects confirmation person 12.
     */
    @Test
    public void theOfflineConfirmationsPersonTextOpensTheLookupOfTheBillsUnconfirmedPersons() {
        List<String> out = run(with(BILL, "select confirmentry 0,1", "op donothing_offlineconfirm", "click selectpersontext",
            "select billlistap 1", "close", "show selectperson", "show selectpersontext"));
        assertPrinted(out, "f7 selectperson filters [adjapprovalbill = 4, confirmstatus = '0'] -> [E001, E002]",
            "selectperson = [12(E002)]", "selectpersontext = Han Mei[E002]");
    }

    /**
     * The message template created here gets id 13, the next id after confirmation persons 11 and
     * 12. The bill is then rewritten to point at it, so that the repeat send uses it.
     */
    @Test
    public void eachSelectedPersonReceivesTheNoticeOfTheBillsMessageTemplateWhoseLinkOpensTheirNoticePage() {
        List<String> out = run(with(BILL, "data msg_template {\"number\":\"MT1\",\"title\":\"{personname}: your raise\","
            + "\"content\":\"Please confirm {salaryadjrsn} ({personnumber})\"}", "select confirmentry 0,1", "op donothing_sendconfirm",
            "open hcdm_adjconfirmnotify {\"pkId\":\"12\",\"authtime\":4102444800000}", "show confirmtext",
            "data hcdm_adjapprbill {\"id\":4,\"billno\":\"ADJ-001\",\"adjconfirmtpl\":2,\"salaryadjrsn\":1,\"msgtpl\":13}",
            "close", "op donothing_repeatsend"));
        // without a message template the notice carries the confirmation text
        assertPrinted(out, "[message] to Li Lei 13800000001: 定调薪确认通知 | Dear Li Lei (E001): Annual raise from 2026-07-01 | "
            + "link: http://localhost/ierp/index.html?formId=hcdm_adjconfirmnotify&pkId=11",
            "[message] to Han Mei 13800000002: 定调薪确认通知 | Dear Han Mei (E002): Annual raise from 2026-07-01 | link: ",
            "show form hcdm_adjconfirmnotify", "confirmtext.setText = Dear Han Mei (E002): Annual raise from 2026-07-01",
            "[message] to Li Lei 13800000001: Li Lei: your raise | Please confirm Annual raise (E001) | link: ",
            "[message] to Han Mei 13800000002: Han Mei: your raise | Please confirm Annual raise (E002) | link: ");
    }

    /**
     * The search for "Han" leaves one row, person 12. Repeat send is refused while that person is
     * unsent and succeeds once the person has been sent.
     */
    @Test
    public void searchNarrowsTheTabAndOnlySentPersonsAreSentAgain() {
        List<String> out = run(with(BILL, "search Han", "show confirmentry", "select confirmentry 0", "op donothing_repeatsend",
            "op donothing_sendconfirm", "op donothing_repeatsend", "op donothing_preview", "show confirmtext", "close",
            "op donothing_offlineconfirm",
            "show selectpersontext"));
        // Both preview and offline confirmation pass the selected confirmation person id to the
        // form they open as a string, here "12".
        assertPrinted(out, "confirmentry: 1 rows", "adjconfirmperson_id=12", "error: Han Mei（E002）：只能对已发送且未确认的人员重新发送。",
            "success: 发送成功", "success: 发送成功", "show form hcdm_adjconfirmpreview (ADDNEW) {\"adjconfirmpersonid\":\"12\"}",
            "confirmtext.setText = Dear Han Mei (E002): Annual raise from 2026-07-01",
            "show form hcdm_offlineconfirm (ADDNEW) {\"adjconfirmpersonids\":\"12\",\"operatetype\":\"offlineconfirm\"}",
            "selectpersontext = Han Mei[E002]");
    }

    /**
     * The first batch print runs without any print setting. The print service, cloud printer and
     * setting records then get ids 13 and 14, and the printer refers to service 13 while the
     * setting refers to printer 14.
     */
    @Test
    public void printingGoesThroughThePrintSettingsAndTheUsersPrinter() {
        List<String> out = run(with(BILL, "select confirmentry 0", "op donothing_batchprint", "click btnok", "close",
            "data bos_printservice {\"number\":\"PS1\"}", "data bos_cloudprinter {\"number\":\"PR1\",\"serviceid\":13}",
            "data hcdm_adjprintsetting {\"user\":10,\"printer\":14}", "op donothing_batchprint", "click btnok", "close"));
        // Without a printer setting, the print settings form opens and a tip asks for a printer.
        // Once the setting exists, the second print goes through.
        assertPrinted(out, "show form bos_printsetting (ADDNEW) {\"formid\":\"hcdm_adjconfirmperson\",\"formtype\":\"IFormView\"}",
            "tip: 请先设置打印机。", "show form bos_printsetting", "success: 打印中...", "success: 打印成功。");
    }

    @Test
    public void printingAndOfflineConfirmationNeedTheirPermissions() {
        // The two revoked items are expected to block printing and the finishing of an offline
        // confirmation.
        PermissionServiceHelper.revoke("hcdm_adjapprbill", "4730fc9e000000ac");
        PermissionServiceHelper.revoke("hcdm_adjapprbill", "2JZRIIZRLF/I");
        // Only the "click ok" after the upload tries to finish the offline confirmation, and the
        // revoked permission must stop it there.
        List<String> out = run(with(BILL, "select confirmentry 0", "op donothing_batchprint", "op donothing_offlineconfirm",
            "upload attachmentpanel Li Lei_E001.pdf", "click ok"));
        // The offline confirmation form still opens; the permission error appears only when
        // confirming. The absent print settings form and the absent completion message show that
        // both actions stopped at their checks.
        assertPrinted(out, "error: 无“员工定调薪申请单”的“打印”权限，请联系管理员。", "show form hcdm_offlineconfirm",
            "error: 无“员工定调薪申请单”的“线下确认”权限，请联系管理员。");
        assertNotPrinted(out, "show form bos_printsetting");
        assertNotPrinted(out, "确认完成");
    }

    /**
     * Only row 1 (E002) is selected, so only a file named after that person's name and number can
     * match. Clicking ok before any upload, or uploading the other person's file, gives the naming
     * tip.
     */
    @Test
    public void offlineConfirmationTakesTheDocumentNamedAfterThePerson() {
        List<String> out = run(with(BILL, "select confirmentry 1", "op donothing_offlineconfirm", "click ok",
            "upload attachmentpanel Han Mei_E002.pdf", "upload attachmentpanel Li Lei_E001.pdf", "click ok", "show tabap1",
            "click tabap1 tab_offlineconfirm", "show confirmentry", "click attachmentnum 0"));
        // After confirmation, the offline tab counts one person. Clicking the attachment count
        // reopens the form with operatetype "upload" instead of "offlineconfirm".
        assertPrinted(out, "show form hcdm_offlineconfirm (ADDNEW) {\"adjconfirmpersonids\":\"12\",\"operatetype\":\"offlineconfirm\"}",
            "tip: 附件匹配人员失败，文件需按“姓名_工号”进行命名。", "upload attachmentpanel: [Han Mei_E002.pdf]",
            "upload attachmentpanel: [Li Lei_E001.pdf]", "tip: 附件匹配人员失败，文件需按“姓名_工号”进行命名。",
            "success: 确认完成", "线下确认(1)",
            "attachmentnum=1, issendtext=线下确认, adjconfirmperson=12(E002)",
            "show form hcdm_offlineconfirm (ADDNEW) {\"adjconfirmpersonids\":\"12\",\"operatetype\":\"upload\"}");
    }

    /**
     * Adds a jpg beside the pdf through the attachment count link, then removes the pdf, so the
     * count goes from 2 back to 1.
     */
    @Test
    public void removingOneOfAPersonsDocumentsKeepsTheOthers() {
        List<String> out = run(with(BILL, "select confirmentry 1", "op donothing_offlineconfirm",
            "upload attachmentpanel Han Mei_E002.pdf", "click ok", "click tabap1 tab_offlineconfirm", "click attachmentnum 0",
            "upload attachmentpanel Han Mei_E002.jpg", "click ok", "show confirmentry", "click attachmentnum 0",
            "remove attachmentpanel Han Mei_E002.pdf", "close", "show confirmentry", "click attachmentnum 0", "show attachmentpanel"));
        // The rebound attachment panel still lists the remaining file, and a fresh upload uid is
        // generated by the panel.
        assertPrinted(out, "attachmentnum=2, issendtext=线下确认", "remove attachmentpanel: [Han Mei_E002.pdf]",
            "attachmentnum=1, issendtext=线下确认", "attachmentpanel.bindData = [{uid=rc-upload-");
        assertPrinted(out, "remove attachmentpanel", "size=0, name=Han Mei_E002.jpg");
    }

    /**
     * Uses the PERSON fixture, in which confirmation person 4 belongs to bill 3.
     */
    @Test
    public void aPrintedConfirmationCarriesThePersonAndTheConfirmationText() {
        List<String> out = run(with(PERSON, "open hcdm_adjconfirmperson {\"pkId\":4}", "print"));
        // The feedback status prints as unconfirmed because confirmstatus is "0", and the template
        // variables are filled from the person's record and the bill's adjustment reason.
        assertPrinted(out, "print hcdm_adjconfirmperson 4 with [kd.swc.hcdm.formplugin.adjapprbill.adjconfirm.AdjConfirmPrintPlugin]",
            "print row: {id=4, personname=Li Lei, personnumber=E001", "phone=13800000001",
            "feedbackstatus=未确认, confirmtext=Dear Li Lei: Annual raise}",
            // no company, department or job: their icons and texts are left out of the print
            "print widgets [confirmtext], hidden [Image6, Text3, Image7, Text4, Image8, Text5]");
    }

    /**
     * Opens the notice once without authtime, which leads to the login form, and once with it,
     * which shows the notice. Confirming is then checked on the notice and in the person list.
     */
    @Test
    public void theNoticeAsksForALoginThenRecordsTheConfirmation() {
        List<String> out = run(with(PERSON, "open hcdm_adjconfirmnotify {\"pkId\":\"4\"}", "close",
            "open hcdm_adjconfirmnotify {\"pkId\":\"4\",\"authtime\":4102444800000}", "show confirmtext", "click confirm", "show",
            "close", "open bos_list {\"billFormId\":\"hcdm_adjconfirmperson\"}", "show"));
        // After confirming, the confirm and refuse-already controls are hidden and the other two
        // are disabled, and the stored record has confirmstatus 1 with confirmtype 1.
        assertPrinted(out, "show form hcdm_pcadjlogin (ADDNEW) {\"adjConfirmPersonId\":4,\"pkId\":\"4\"}",
            "confirmtext.setText = Dear Li Lei: Annual raise",
            "hidden [confirm, refusealready], disabled [confirmalready, refuse]",
            "row 0: number=E001, name=Li Lei, confirmstatus=1, issend=1, confirmtype=1");
    }

    /**
     * A wrong image code fails on its own, before any text message is sent. Next, with a phone
     * that is not the person's and no codes, reports all three failures in one message.
     */
    @Test
    public void theCheckPageRefusesAWrongImageCodeAndAPhoneNotThePersons() {
        List<String> out = run(with(PERSON, "open hcdm_adjconfirmcheck {\"adjConfirmPersonId\":4L}", "show imgverifycode",
            "set randomcode XXXX", "click getcheckcode", "set phone 13800000009", "click next"));
        assertPrinted(out, "imgverifycode.setUrl = data:image/svg+xml;base64,", "error: 随机验证码错误。",
            "error: 当前用户手机号不匹配。,随机验证码错误。,短信验证码错误。");
        assertNotPrinted(out, "show form hcdm_adjnewpassword");
    }

    @Test
    public void theCheckPagePassesWithTheCodesThePersonReadsFromThePictureAndTheTextMessage() {
        List<String> out = run(with(PERSON, "open hcdm_adjconfirmcheck {\"adjConfirmPersonId\":4L}", "set randomcode @imgverifycode",
            "set phone 13800000001", "click getcheckcode", "set checkcode @sms", "click next"));
        assertPrinted(out, "[sms] to 13800000001: 您的验证码为", "show form hcdm_adjnewpassword");
        assertNotPrinted(out, "error:");
    }

    /**
     * Person 5 is added next to person 4. A null image code is refused, and a text message is sent
     * only for person 4's phone.
     */
    @Test
    public void aTextMessageCodeLogsInOnlyThePersonItWasSentFor() {
        // On person 5's page no code is requested, so "@sms" can only be the code sent for person
        // 4, and it must be refused.
        List<String> out = run(with(PERSON, "data hcdm_adjconfirmperson {\"adjapprovalbill\":3,\"name\":\"Han Mei\","
            + "\"number\":\"E002\",\"phone\":\"13800000002\",\"confirmstatus\":\"0\",\"issend\":\"1\",\"passwordtype\":\"2\"}",
            "open hcdm_adjconfirmcheck {\"adjConfirmPersonId\":4L}", "set randomcode null", "click getcheckcode",
            "set randomcode @imgverifycode", "set phone 13800000001", "click getcheckcode", "close",
            "open hcdm_adjconfirmcheck {\"adjConfirmPersonId\":5L}", "set randomcode @imgverifycode", "set phone 13800000002",
            "set checkcode @sms", "click next"));
        assertPrinted(out, "error: 随机验证码错误。", "[sms] to 13800000001: 您的验证码为", "error: 短信验证码错误。");
        assertNotPrinted(out, "show form hcdm_adjnewpassword");
    }

    /**
     * "abcdefgh" has only lowercase letters, one class of the three required, so it is refused.
     * "Passw0rd!" has all four classes. The two closes return to the password page, where
     * finishing again with the stored password hits the old-password rule.
     */
    @Test
    public void aNewPasswordMustBeStrongAndNewThenTheResultPageLeadsToTheLogin() {
        List<String> out = run(with(PERSON, "open hcdm_adjnewpassword {\"adjConfirmPersonId\":4L}", "set newpassword abcdefgh",
            "click finish", "set newpassword Passw0rd!", "click finish", "show tipscontent", "click tologinbutton", "close", "close",
            "click finish"));
        assertPrinted(out, "error: 密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。",
            "show form hcdm_adjopresulttip (ADDNEW) {\"adjConfirmPersonId\":4,\"tipsContent\":\"密码修改\"}",
            "tipscontent.setText = 恭喜您密码修改成功。", "show form hcdm_pcadjlogin (ADDNEW) {\"adjConfirmPersonId\":4}",
            "error: 新密码不能与旧密码相同。");
    }

    /**
     * Persons 4 and 5 set the same password. Their stored values must still differ.
     */
    @Test
    public void twoPersonsWithOnePasswordAreStoredDifferently() {
        List<String> out = run(with(PERSON, "data hcdm_adjconfirmperson {\"adjapprovalbill\":3,\"name\":\"Han Mei\","
            + "\"number\":\"E002\",\"phone\":\"13800000002\",\"confirmstatus\":\"0\",\"issend\":\"1\",\"passwordtype\":\"2\"}",
            "open hcdm_adjnewpassword {\"adjConfirmPersonId\":4L}", "set newpassword Passw0rd!", "click finish", "close",
            "close", "open hcdm_adjnewpassword {\"adjConfirmPersonId\":5L}", "set newpassword Passw0rd!", "click finish",
            "close", "close", "open hcdm_adjconfirmperson {\"pkId\":4}", "show password", "close",
            "open hcdm_adjconfirmperson {\"pkId\":5}", "show password"));
        // Keeps only the shown password lines and compares the text after " = ", so both persons'
        // values must be present and unequal.
        List<String> stored = out.stream().filter(line -> line.contains("] password = ")).collect(Collectors.toList());
        assertEquals(2, stored.size());
        assertNotEquals(stored.get(0).split(" = ")[1], stored.get(1).split(" = ")[1]);
    }
}
