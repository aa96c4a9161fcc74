/*
 * Runs two host scripts for the candidate salary application form and checks what the runner
 * prints. The first reopens a stored application and expects its candidate row, the salary items
 * nested under that person, and no "已存在" message. The second expects a row's name to be written
 * into the person entry rows.
 */
package kd.swc.hcdm.formplugin.candidate;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** A candidate's salary application on what the runner does as the platform: loading fires no change, sub-entries. */
public class PlatformJobsTest {
    @Test
    public void aStoredApplicationOpensWithItsCandidateAndItsItemsUnderThePerson() throws IOException {
        List<String> out = run(file("scripts/candidate/platform-application.script"));
        assertPrinted(out, "row 0: seq=1, candidate=3(C007)", "persetsalrec: 1 rows", "row 0: seq=1, standarditem=8(BASE), salarystd=12(STD01)",
            "amount=9000", "persetsalrec: 1 rows", "amount=5500", "confirm (OKCancel): 修改薪酬结构", "showsalarystructure = 9(S01)");
        assertNotPrinted(out, "已存在");
    }

    @Test
    public void aRowsNameGoesToThePersonRowNotTheHeader() throws IOException {
        List<String> out = run(file("scripts/candidate/platform-entry-name.script"));
        assertPrinted(out, "error: 请填写有效的候选人。", "onbrdinfo=5, name=Wang Fang, employeeno=E007",
            "onbrdinfo=15, name=Sun Hao, employeeno=E008");
        // The header form of the assignment must be absent, so the name only appears on the person
        // rows printed above.
        assertNotPrinted(out, "] name = Wang Fang");
    }
}
