package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Business items on what the runner does as the platform: numbers of new rows, a number cleared. */
public class PlatformJobsTest {
    @Test
    public void aClearedEndLeavesAHalfOpenInterval() throws IOException {
        List<String> out = run(Files.readAllLines(Paths.get("scripts/analysis/platform-defaults.script"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        assertPrinted(out, "row 1: seq=2, value=60,90,", "row 1: seq=2, value=60,, valuedescription=good, decimal_min=60, percent_min=0",
            "row 3: seq=4, decimal_min=0, decimal_max=0", "confirm (OKCancel): 切换数据类型", "datatype = 1", "op save: saved [4]");
    }
}
