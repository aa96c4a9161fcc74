/*
 * Runs the candidate salary setting activity scripts through the form host and checks both the
 * printed output and the stored records read with Store.load. One script deletes an activity's
 * draft application and ends the activity. The other mixes activities that can and cannot be
 * deleted or ended, and expects a failure message for each refused activity while the others are
 * still done.
 */
package kd.swc.hcdm.formplugin.activity;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import host.Store;

/** The salary setting activities' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    @Test
    public void deleteApplDeletesTheActivitiesApplicationsAndStopEndsTheActivities() throws IOException {
        List<String> out = run(file("scripts/candidate/op-activity.script"));
        // After the delete the row shows no application number and application record 4 is gone.
        assertPrinted(out, "success: 删除成功。", "row 0: number=ACT1, name=Set salary of C001, activitybase=Activity one, candsetsalapplnum=null");
        assertNull(Store.load("hcdm_singlecandsetsalappl", 4L));
        // Ending first fails for an activity that is not in progress, then succeeds, and status 1
        // is stored.
        assertPrinted(out, "op stopcandsetsalact failed: 请选择进行中的定薪活动。", "success: 结束成功。", "activitystatus = 1");
        assertEquals("1", Store.load("hcdm_activitybase", 3L).getString("activitystatus"));
    }

    @Test
    public void activitiesThatCannotBeDeletedOrEndedAreReportedAndTheOthersDone() throws IOException {
        List<String> out = run(file("scripts/candidate/op-activity-mixed.script"));
        // assertPrinted resumes at the line it last matched, so the repeated CA3 message can be
        // met by a single printed line.
        assertPrinted(out, "op deleteappl failed: 定薪活动CA2没有可删除的暂存候选人定薪申请单。", "op refresh done",
            "row 0: number=CA1, name=Zhao Yun salary, activitybase=Setting Zhao, candsetsalapplnum=null",
            "row 1: number=CA2, name=Ma Chao salary, activitybase=Setting Ma, candsetsalapplnum=Z02", "op stopcandsetsalact failed: 定薪活动CA3不在进行中。",
            "op stopcandsetsalact failed: 定薪活动CA3不在进行中。", "op refresh done", "activitystatus = 1", "activitystatus = 0");
        // Application 5 is deleted, while CA2's application Z02 stays listed.
        assertNull(Store.load("hcdm_singlecandsetsalappl", 5L));
    }
}
