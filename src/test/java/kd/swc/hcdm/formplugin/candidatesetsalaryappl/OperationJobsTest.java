/*
 * Drives the refreshonbrd and submiteffect operations of candidate salary applications, from the
 * list and from the form, and checks the printed results. The second test builds its own script
 * from the refresh script. It keeps that script's data lines except the one with "id":6, then
 * appends list steps that select three rows, run refreshonbrd, confirm with btnok and reopen
 * application 8. One application is expected to fail for having no candidate while application 8
 * still ends up stored with the refreshed person.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The candidate applications' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    @Test
    public void refreshTakesTheOnboardingDataFromListAndForm() throws IOException {
        List<String> out = run(file("scripts/candidate/op-refreshonbrd.script"));
        assertPrinted(out, "op refreshonbrd failed: 申请单没有候选人，无法刷新定薪信息。", "op refreshonbrd done",
            "name=Li Lei, employeeno=E001", "name=Han Mei, employeeno=E002", "更新字段为：工号。", "name=Han Mei, employeeno=E022");
    }

    @Test
    public void anApplicationThatCannotBeRefreshedDoesNotStopTheOthersFromBeingStored() throws IOException {
        // the stored applications and onboarding records of the script, before the record changes
        List<String> lines = new java.util.ArrayList<>();
        for (String line : file("scripts/candidate/op-refreshonbrd.script")) {
            // Keeping only data lines drops the original script's own steps, which are replaced by
            // the steps appended below.
            if (line.startsWith("data ") && !line.contains("\"id\":6")) {
                lines.add(line);
            }
        }
        lines.addAll(java.util.Arrays.asList("open bos_list {\"billFormId\":\"hcdm_singlecandsetsalappl\"}",
            "select billlistap 0,1,2", "op refreshonbrd", "click btnok", "open hcdm_singlecandsetsalappl {\"pkId\":8}",
            "show candsetsalperson"));
        // run takes the lines as an array, so the assembled list is converted before the run.
        List<String> out = run(lines.toArray(new String[0]));
        // The failure and Han Mei's E002 come from the same run, which shows that the failing row
        // did not keep the others from being stored.
        assertPrinted(out, "op refreshonbrd failed: 申请单没有候选人，无法刷新定薪信息。", "name=Han Mei, employeeno=E002");
    }

    @Test
    public void submitEffectMakesTheSavedApplicationsEffective() throws IOException {
        List<String> out = run(file("scripts/candidate/op-submiteffect.script"));
        // Both rows reach billstatus C, and the two failure lines name APP01 and APP02 again, each
        // reported as not being a saved-draft application.
        assertPrinted(out, "op submiteffect done", "row 0: billno=APP01, billstatus=C", "row 1: billno=APP02, billstatus=C",
            "op submiteffect failed: 申请单APP01不是暂存的候选人定薪申请单。", "op submiteffect failed: 申请单APP02不是暂存的候选人定薪申请单。");
    }
}
