package kd.swc.hcdm.formplugin.coefficient;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Coefficient tables on what the runner does as the platform: an operation-column operation needs an unlocked row. */
public class PlatformJobsTest {
    /**
     * The script first runs the operation with no row selected, then on a row whose cell is
     * locked. Only after both refusals does the add form open, on tab 2.
     */
    @Test
    public void addingACoefficientNeedsARowWhoseCellIsNotLocked() throws IOException {
        List<String> out = run(file("scripts/coefficient/platform-rows.script"));
        assertPrinted(out, "operations=[donothing_addcoefficient(locked)]", "op donothing_addcoefficient refused: 请选择要执行的数据。",
            "op donothing_addcoefficient refused: donothing_addcoefficient is locked in row 1",
            "show form hcdm_coefficient (ADDNEW) {\"coefficientTabId\":\"2\"}");
    }
}
