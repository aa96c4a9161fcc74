package kd.swc.hcdm.formplugin.adjapprbill;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The adjustment bill's draft save and save, whose row write-back the program's operation class does, run as the host runs them. */
public class OperationJobsTest {

    @Test
    public void draftSaveWritesTheChangedRowsBackAndKeepsTheTotal() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/op-savedraft.script"));
        // The total reads 1100 before and after the write-back; the licence message in between
        // does not stop the draft save.
        assertPrinted(out, "op savedraft: saved [18]", "totalamount = 1100", "定调薪档案人数（2）已达到许可数量（0）",
            "row 0: dy_amount=5500", "row 1: dy_amount=6600", "totalamount = 1100");
    }

    @Test
    public void approverSaveStoresTheApproversRange() throws IOException {
        List<String> out = run(file("scripts/adjapprbill/op-approval-save.script"));
        // The trailing comma pins the range to exactly 12, not to a longer number that starts with
        // 12.
        assertPrinted(out, "op save: saved [18]", "row 0: dy_amount=5500", "dy_actualrange=12,", "totalamount = 1100");
    }
}
