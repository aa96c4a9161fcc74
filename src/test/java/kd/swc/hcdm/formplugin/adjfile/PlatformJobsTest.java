package kd.swc.hcdm.formplugin.adjfile;

import static host.Scripts.assertPrinted;
import static host.Scripts.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Adjustment files on what the runner does as the platform: a base-data field's detail asks the plugins first. */
public class PlatformJobsTest {
    @Test
    public void theSchemeLinkOpensTheSchemeAsTheFilesPluginDoes() throws IOException {
        List<String> out = run(Files.readAllLines(Paths.get("scripts/adjfile/platform-detail.script"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        assertPrinted(out, "show form hcdm_stdscm (VIEW) {\"stdTableId\":[],\"sourceSign\":\"null_stdscmhis\"} pkId=2");
    }
}
