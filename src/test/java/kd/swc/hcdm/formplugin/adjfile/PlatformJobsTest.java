/*
 * Runs host scripts in which the runner acts as the platform: detail links, save-after-audit,
 * side-bar refresh, list delete and import. Each test checks what the plugins make the runner
 * print, and each test is one script file with one assertPrinted over its output.
 */
package kd.swc.hcdm.formplugin.adjfile;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Adjustment files on what the runner does as the platform: a base-data field's detail asks the plugins first. */
public class PlatformJobsTest {
    @Test
    public void theSchemeLinkOpensTheSchemeAsTheFilesPluginDoes() throws IOException {
        List<String> out = run(file("scripts/adjfile/platform-detail.script"));
        // The scheme opens in view mode on pkId 2, with an empty stdTableId list and a sourceSign
        // made from a null part joined to stdscmhis.
        assertPrinted(out, "show form hcdm_stdscm (VIEW) {\"stdTableId\":[],\"sourceSign\":\"null_stdscmhis\"} pkId=2");
    }

    @Test
    public void aSaveAfterAuditStoresTheChangedFileAsItsNewCurrentVersion() throws IOException {
        List<String> out = run(file("scripts/adjfile/platform-saveafteraudit.script"));
        // The first save-after-audit is cancelled. The next one stores file 10 as a new version of
        // file 6, so boid is 6 and iscurrentversion is true; a second one stores 11 for 7, leaving
        // 2 rows.
        assertPrinted(out, "op saveafteraudit cancelled", "op saveafteraudit: saved [10], a version of 6", "id = 10", "boid = 6",
            "iscurrentversion = true", "bsed = 2025-02-01", "op saveafteraudit: saved [11], a version of 7", "2 rows");
    }

    @Test
    public void theSideBarsRefreshAfterADeleteListsTheRecordsLeft() throws IOException {
        List<String> out = run(file("scripts/adjfile/platform-sidebar-refresh.script"));
        // After the delete succeeds, the refresh lists one remaining record where there were two.
        assertPrinted(out, "2 rows", "tip: 请选择要执行的数据。", "success: 删除成功。", "op refresh done",
            "standarditem=Meal allowance, amount=300", "1 rows");
    }

    @Test
    public void theRecordListDeletesFromItsEntity() throws IOException {
        List<String> out = run(file("scripts/adjfile/platform-record-list.script"));
        // A delete with no selection is refused; deleting record 6 leaves one row and an empty
        // selection.
        assertPrinted(out, "op delete refused: 请选择要执行的数据。", "op delete: deleted [6]", "standarditem=Transport",
            "1 rows, selected []");
    }

    @Test
    public void theImportStartedFromTheFileListIsTitledWithTheListsCaption() throws IOException {
        List<String> out = run(file("scripts/adjfile/import-title.script"));
        // The list caption reaches the import as ListName and becomes its title; of the 2 rows
        // read, the row for E777 fails and 1 is stored.
        assertPrinted(out, "\"ListName\":\"定调薪档案\"", "title.setText = 定调薪档案", "import row 3: 工号E777",
            "import done: 2 read, 1 stored, 1 failed");
    }
}
