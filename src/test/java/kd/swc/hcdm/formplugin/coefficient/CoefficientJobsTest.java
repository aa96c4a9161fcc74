/*
 * Runs the coefficient table list, the coefficient tree list and the coefficient edit page through
 * host scripts, and checks the printed output and, for import, the application cache. Most tests
 * prefix the shared DATA lines through script, so the ids in expected lines follow the order of
 * those data lines. Each test gets a fresh run, but permission revocations live in
 * PermissionServiceHelper, so the @After method restores them. The expected output covers several
 * things: locked operations on unaudited tables, which fields are shown and required for each
 * dimension, tree search that cycles through matches, and a tree filter that is cached before an
 * import.
 */
package kd.swc.hcdm.formplugin.coefficient;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static host.Scripts.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Coefficient tables list, coefficient tree list, coefficient edit and the coefficient base-data list, run as the host runs them. */
public class CoefficientJobsTest {
    /**
     * Ids are assigned in line order across entities: GD 1, XX 2, CT01 to CT04 are 3 to 6, C01 7
     * and C02 8. C01 points at table 3 and C02 at table 6, both with division 1.
     */
    private static final String[] DATA = {
        "data bd_admindivision {\"number\":\"GD\",\"name\":\"Guangdong\",\"ispermanworkplace\":\"1\"}",
        "data bd_admindivision {\"number\":\"XX\",\"name\":\"Transit\",\"ispermanworkplace\":\"0\"}",
        "data hcdm_coefficienttab {\"number\":\"CT01\",\"name\":\"Region coefficients\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"1\",\"latestcoefnum\":3}",
        "data hcdm_coefficienttab {\"number\":\"CT02\",\"name\":\"Draft coefficients\",\"status\":\"A\",\"enable\":\"1\",\"dimension\":\"1\"}",
        "data hcdm_coefficienttab {\"number\":\"CT03\",\"name\":\"Org coefficients\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"2\"}",
        "data hcdm_coefficienttab {\"number\":\"CT04\",\"name\":\"City coefficients\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"1\"}",
        "data hcdm_coefficient {\"number\":\"C01\",\"name\":\"Guangdong\",\"coefficienttab\":3,\"admindivision\":1,\"coefficientvalue\":1.2}",
        "data hcdm_coefficient {\"number\":\"C02\",\"name\":\"City\",\"coefficienttab\":6,\"admindivision\":1,\"coefficientvalue\":1.1}"};

    /**
     * Puts the shared data lines together with the test's own steps through with, so every script
     * starts from the same store.
     */
    private static String[] script(String... lines) {
        return with(DATA, lines);
    }

    /**
     * Runs after every test, so the revocation made in the permission test cannot refuse
     * operations in later tests.
     */
    @After
    public void restorePermissions() {
        PermissionServiceHelper.restoreAll();
    }

    @Test
    public void tableListPinsColumnsLocksAddOnUnauditedRowsAndAddsForTheSelectedTable() {
        // Row 2 of the list is CT03 (id 5, dimension 2). The new coefficient therefore opens on
        // table 5, with the division fields hidden and the org fields required.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficienttab\"}", "show", "select billlistap 2",
            "op donothing_addcoefficient", "show"));
        // CT02 has status A rather than C, so its add-coefficient operation is locked while CT01's
        // is not.
        assertPrinted(out, "columns [number(pinned)(link), name(pinned), dimension",
            "number=CT01", "operations=[donothing_addcoefficient]",
            "number=CT02", "operations=[donothing_addcoefficient(locked)]",
            "show form hcdm_coefficient (ADDNEW) {\"coefficientTabId\":\"5\"}",
            "coefficienttab = 5(CT03)", "hidden [admindivision, admindivision_code]", "must input [adminorg, adminorg_code]");
    }

    @Test
    public void addCoefficientWithoutPermissionIsRefused() {
        // Without this permission the operation is cancelled with an error, and no coefficient
        // form opens.
        PermissionServiceHelper.revoke("hcdm_coefficient", "QXX0465");
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficienttab\"}", "select billlistap 0",
            "op donothing_addcoefficient"));
        assertPrinted(out, "error: 无“薪酬系数”的权限，请联系管理员。", "op donothing_addcoefficient cancelled");
        assertNotPrinted(out, "show form hcdm_coefficient");
    }

    @Test
    public void latestCoefficientLinkOpensTheTablesCoefficientsOrShowsTheStatusError() {
        // Link row 1 is the draft CT02 and only reports its status. Link row 3 is CT04 (id 6),
        // which opens the coefficient list filtered to table 6, where only C02 matches.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficienttab\"}", "click latestcoefnum 1",
            "click latestcoefnum 3", "show"));
        assertPrinted(out, "error: 薪酬标准系数表“Draft coefficients”未审核。",
            "show form list of hcdm_coefficient {\"params_defaulttable\":\"6\"}",
            "tree node 6 filters the list: [coefficienttab.id in (6)]", "row 0: number=C02", "1 rows");
    }

    @Test
    public void fastFilterDefaultsComeFromTheShowParameterAndLookupHasNoNumberLink() {
        // lookUp drops the link from the number column. The status A fast-filter default leaves
        // only CT02.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficienttab\",\"lookUp\":true,"
            + "\"filterColumnParam\":{\"status\":\"A\"}}", "show"));
        assertPrinted(out, "columns [number, name, dimension", "row 0: number=CT02", "1 rows");
    }

    @Test
    public void treeListBuildsTheTreeFromTheStoreAndSearchStepsThroughTheMatches() {
        // Three identical searches focus table 3, then 6, then wrap back to 3; a search with no
        // match ends with a tip. The tree has only CT01 and CT04 as table nodes: the draft CT02
        // and the dimension-2 CT03 are not in it.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficient\"}", "show",
            "search coefficients", "search coefficients", "search coefficients", "search nothing"));
        assertPrinted(out, "tree node 100000 filters the list: [coefficienttab.id in (", "2 rows",
            "tree [100000 薪酬标准系数表, 100001 行政区划系数, 3 Region coefficients, 6 City coefficients]",
            "tree focus: 3", "tree focus: 6", "tree focus: 3", "tip: 已完成搜索，没有找到搜索项。");
    }

    @Test
    public void newCoefficientTakesTheFocusedTableAndNeedsATableNode() {
        // "op new" with no table node focused opens an operation-result form and is cancelled, and
        // close dismisses that form. The group node 100001 is refused, and only table node 6 lets
        // a new coefficient open with table 6.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficient\"}", "op new", "close",
            "click treeview 100001", "op new", "click treeview 6", "show", "op new"));
        assertPrinted(out, "show form hsbp_operationresult", "op new cancelled",
            "error: 请选择相应的子节点进行新增。", "op new cancelled",
            "tree node 6 filters the list: [coefficienttab.id in (6)]", "row 0: number=C02", "1 rows",
            "show form hcdm_coefficient (ADDNEW) {\"coefficientTabId\":\"6\"}");
    }

    @Test
    public void coefficientEditShowsDivisionForDimensionOneAndItsF7TakesPermanentWorkplaces() {
        // pkId 7 is C01 on table 3 (dimension 1), so the division fields show and are required.
        // The F7 filter leaves GD and excludes XX, whose ispermanworkplace is 0.
        List<String> out = run(script("open hcdm_coefficient {\"pkId\":7}", "show", "f7 admindivision"));
        assertPrinted(out, "hidden [adminorg, adminorg_code]", "must input [admindivision, admindivision_code]",
            "f7 admindivision filters [ispermanworkplace = '1'] -> [GD]");
        // With ishis the same record opens with both the division and org fields disabled.
        out = run(script("open hcdm_coefficient {\"pkId\":7,\"ishis\":true}", "show"));
        assertPrinted(out, "disabled [admindivision, adminorg]");
    }

    @Test
    public void coefficientSavesWithTheChosenRecordsNumberBesideItAndIsRefusedWithoutADivision() {
        // The script file carries its own data. The expected lines cover a refused save without a
        // division, the code fields filled from the chosen records, and three saved ids.
        List<String> out = run(file("scripts/coefficient/coefficient-save.script"));
        assertPrinted(out, "op save failed: 请填写“admindivision”。", "admindivision_code = HZ", "op save: saved [6]",
            "op save: saved [7]", "op save: saved [8]", "adminorg_code = ORG-EAST", "admindivision_code = HZ", "admindivision_code = NB");
    }

    @Test
    public void coefficientListCachesTheUsersTableFilterBeforeAnImport() {
        // Importing must first store the list's table filter in the app cache; the next lines read
        // it back.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficient\"}", "op importdata"));
        assertPrinted(out, "op importdata done");
        // The entry is read under the key "110" of the hcdm_coefficient_appcache cache and holds a
        // QFilter in serialized form.
        String serialized = SWCAppCache.get("hcdm_coefficient_appcache").get("110", String.class);
        QFilter filter = QFilter.fromSerializedString(serialized);
        DynamicObject table = new DynamicObject();
        table.set("id", 3L);
        // The deserialized filter is on the id property and accepts an object with id 3, which is
        // CT01.
        assertTrue(filter.test(table));
        assertEquals("id", filter.getProperty());
    }

    @Test
    public void anImportedRowWithoutATableIsReportedAndTheOtherRowsAreStored() {
        // The second imported row has a null table number; the first refers to CT01 and GD.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_coefficient\"}", "op importdata",
            "import hcdm_coefficient [[\"number\",\"name\",\"coefficienttab.number\",\"admindivision.number\",\"coefficientvalue\"],"
                + "[\"C10\",\"Guangdong\",\"CT01\",\"GD\",1.3],[\"C11\",\"No table\",null,\"GD\",1.1]]", "show"));
        // Only C11 lacks a table, so the error for row 3 is that row while C10 is stored and
        // listed.
        assertPrinted(out, "2 rows read", "import row 3: 薪酬标准系数表数据不存在或者无薪酬标准系数表权限。", "number=C10");
        assertNotPrinted(out, "number=C11");
    }
}
