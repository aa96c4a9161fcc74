/*
 * Runs the give-up and sync operations of the sync details from one script file and checks the
 * printed list rows and the batch's sync count.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The sync details' operations whose work the program's operation classes do, run as the host runs them. */
public class OperationJobsTest {

    @Test
    public void giveUpGivesUpTheFailedDetailsAndSyncSyncsThoseWithABusinessItemAndCountsTheBatch() throws IOException {
        List<String> out = run(file("scripts/adjsalsyn/op-giveup-syndata.script"));
        // Both failed POST details, for 500 and 600, end with status 3 after the give-up.
        assertPrinted(out, "tip: 请选择“同步失败”的数据进行放弃同步操作。", "op donothing_giveupsyn done",
            "row 1: adjfile.person.name=Li Lei, employee.empnumber=E0001, batchnumber=查看, salarystditem=Post pay, bizitem=null, amount=500, synstatus=3",
            "row 2: adjfile.person.name=Li Lei, employee.empnumber=E0001, batchnumber=查看, salarystditem=Post pay, bizitem=null, amount=600, synstatus=3");
        // Sync then marks the detail that has a business item (7000) as synced, leaves the 700 one
        // failed with its remark, and raises the batch's sync count to 2.
        assertPrinted(out, "op donothing_syndata done", "amount=7000, synstatus=1", "amount=700, synstatus=2, remark=未设置业务项目。",
            "srcbill=SCA-001, syntimes=2");
    }
}
