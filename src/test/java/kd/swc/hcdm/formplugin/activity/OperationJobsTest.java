package kd.swc.hcdm.formplugin.activity;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import host.Store;

/** The salary setting activities' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    private static String[] script() throws IOException {
        return Files.readAllLines(Paths.get("scripts/candidate/op-activity.script"), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    @Test
    public void deleteApplDeletesTheActivitiesApplications() throws IOException {
        List<String> out = run(script());
        assertPrinted(out, "success: 删除成功。", "row 0: number=ACT1, name=Set salary of C001, activitybase=Activity one, candsetsalapplnum=null");
        assertNull(Store.load("hcdm_singlecandsetsalappl", 4L));
    }

    @Test
    public void stopEndsTheActivities() throws IOException {
        List<String> out = run(script());
        assertPrinted(out, "op stopcandsetsalact failed: 请选择进行中的定薪活动。", "success: 结束成功。", "activitystatus = 1");
        assertEquals("1", Store.load("hcdm_activitybase", 3L).getString("activitystatus"));
    }
}
