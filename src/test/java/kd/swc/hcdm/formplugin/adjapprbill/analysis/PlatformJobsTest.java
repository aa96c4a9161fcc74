/*
 * Checks what the runner does as the platform for business items: a cleared interval end, default
 * values of new rows, the data type confirmation, and the refusal of saves with must-input fields
 * empty. Each test runs one script file and checks its printed lines.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Business items on what the runner does as the platform: numbers of new rows, a number cleared, must-input fields. */
public class PlatformJobsTest {
    @Test
    public void aClearedEndLeavesAHalfOpenInterval() throws IOException {
        List<String> out = run(file("scripts/analysis/platform-defaults.script"));
        // Clearing the max leaves "60," as the stored value with percent_min at 0, and a new
        // fourth row starts with both decimal ends at 0.
        assertPrinted(out, "row 1: seq=2, value=60,90,", "row 1: seq=2, value=60,, valuedescription=good, decimal_min=60, percent_min=0",
            "row 3: seq=4, decimal_min=0, decimal_max=0", "confirm (OKCancel): 切换数据类型", "datatype = 1", "op save: saved [4]");
    }

    @Test
    public void aSaveWithAMustInputFieldEmptyIsRefusedNamingIt() throws IOException {
        List<String> out = run(file("scripts/analysis/platform-mustinput.script"));
        // Each refusal names the empty field (datalength, then scale), and the next save of the
        // same item goes through.
        assertPrinted(out, "op save failed: 请填写“datalength”。", "op save: saved [4]", "op save failed: 请填写“scale”。",
            "op save: saved [5]", "datalength = 12");
    }
}
