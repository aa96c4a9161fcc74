package kd.swc.hcdm.formplugin.adjapprbill;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Adjustment bills and schemes on what the runner does as the platform: a request's own plugins, pkId, entry operations. */
public class PlatformJobsTest {
    private static List<String> file(String name) throws IOException {
        return run(Files.readAllLines(Paths.get("scripts/adjapprbill/" + name), StandardCharsets.UTF_8).toArray(new String[0]));
    }

    @Test
    public void aSecondChangeOfTheSameAmountIsWorkedOutAgain() throws IOException {
        List<String> out = file("platform-requests.script");
        assertPrinted(out, "dy_amount=6800", "dy_actualamount=1800", "dy_amount=7100", "dy_actualamount=2100");
    }

    @Test
    public void theSchemeFindsBillsOnTheirWayAndMovesTheCardClicked() throws IOException {
        List<String> out = file("platform-scheme.script");
        assertPrinted(out, "isadjdecision = false", "tip: 请选中一个卡片再进行操作。", "righttitle = People",
            "littlekentryentity rows [1] moved to [0]", "row 0: seq=1, positiontype=1, title=People",
            "\"messages\":[\"申请单单据编号：ADJ-077\"]", "op auditconfirmchange cancelled");
    }
}
