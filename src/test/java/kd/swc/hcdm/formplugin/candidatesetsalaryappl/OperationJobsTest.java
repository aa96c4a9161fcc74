package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The candidate applications' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    private static String[] script(String name) throws IOException {
        return Files.readAllLines(Paths.get("scripts/candidate/" + name), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    @Test
    public void refreshTakesTheOnboardingDataFromListAndForm() throws IOException {
        List<String> out = run(script("op-refreshonbrd.script"));
        assertPrinted(out, "op refreshonbrd failed: 申请单没有候选人，无法刷新定薪信息。", "op refreshonbrd done",
            "name=Li Lei, employeeno=E001", "name=Han Mei, employeeno=E002", "更新字段为：工号。", "name=Han Mei, employeeno=E022");
    }

    @Test
    public void submitEffectMakesTheSavedApplicationsEffective() throws IOException {
        List<String> out = run(script("op-submiteffect.script"));
        assertPrinted(out, "op submiteffect done", "row 0: billno=APP01, billstatus=C", "row 1: billno=APP02, billstatus=C",
            "op submiteffect failed: 请选择暂存的候选人定薪申请单。");
    }
}
