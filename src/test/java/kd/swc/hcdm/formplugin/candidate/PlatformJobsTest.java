package kd.swc.hcdm.formplugin.candidate;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** A candidate's salary application on what the runner does as the platform: loading fires no change, sub-entries. */
public class PlatformJobsTest {
    @Test
    public void aStoredApplicationOpensWithItsCandidateAndItsItemsUnderThePerson() throws IOException {
        List<String> out = run(Files.readAllLines(Paths.get("scripts/candidate/platform-application.script"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        assertPrinted(out, "row 0: seq=1, candidate=3(C007)", "persetsalrec: 1 rows", "row 0: seq=1, standarditem=8(BASE), salarystd=12(STD01)",
            "amount=9000", "persetsalrec: 1 rows", "amount=5500", "confirm (OKCancel): 修改薪酬结构", "showsalarystructure = 9(S01)");
        assertNotPrinted(out, "已存在");
    }
}
