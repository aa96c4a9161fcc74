/*
 * Runs the salary standard scheme edit form and its list through scripts on seeded data, checking
 * the confirms, locks, F7 filters and links they print. The seed ids follow the order of DATA: CN
 * 1, SG 2, BASE 3, POST 4, S01 5, S02 6, STD01 7, STD02 8, CT01 9, CT09 10, SCM1 11, SCM2 12. A
 * test that revokes a permission relies on the @After method to restore it.
 */
package kd.swc.hcdm.formplugin.stdscm;

import static host.Scripts.assertNotPrinted;
import static host.Scripts.assertPrinted;
import static host.Scripts.run;
import static host.Scripts.with;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Salary standard scheme edit and list, run as the host runs them. */
public class StdScmJobsTest {
    /**
     * SCM1's header table is the disabled CT09 (10), while its row 0 uses CT01 (9). Its row 1
     * (POST) has no standard table. STD02 is first effective on 2026-06-01, after STD01.
     */
    private static final String[] DATA = {
        "data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
        "data bd_country {\"number\":\"SG\",\"name\":\"Singapore\"}",
        "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\",\"country\":1}",
        "data hsbs_standarditem {\"number\":\"POST\",\"name\":\"Post pay\",\"country\":1}",
        "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"Staff structure\",\"country\":1,\"status\":\"C\",\"enable\":\"1\","
            + "\"entryentity\":[{\"standarditem\":3},{\"standarditem\":4}]}",
        "data hcdm_salaystructure {\"number\":\"S02\",\"name\":\"SG structure\",\"country\":2,\"status\":\"C\",\"enable\":\"1\","
            + "\"entryentity\":[{\"standarditem\":3}]}",
        "data hcdm_salarystandard {\"number\":\"STD01\",\"name\":\"Base table 2024\",\"country\":1,\"status\":\"C\",\"enable\":\"1\","
            + "\"firstbsed\":\"2024-01-01\",\"salarystditem\":[{\"salaryitem\":3}]}",
        "data hcdm_salarystandard {\"number\":\"STD02\",\"name\":\"Base table 2026\",\"country\":1,\"status\":\"C\",\"enable\":\"1\","
            + "\"firstbsed\":\"2026-06-01\",\"salarystditem\":[{\"salaryitem\":3}]}",
        "data hcdm_coefficienttab {\"number\":\"CT01\",\"name\":\"Region coefficients\",\"status\":\"C\",\"enable\":\"1\",\"dimension\":\"1\","
            + "\"latestcoefnum\":3}",
        "data hcdm_coefficienttab {\"number\":\"CT09\",\"name\":\"Old coefficients\",\"status\":\"C\",\"enable\":\"0\",\"dimension\":\"1\"}",
        "data hcdm_stdscm {\"number\":\"SCM1\",\"iscurrentversion\":true,\"name\":\"Scheme one\",\"country\":1,\"bsed\":\"2026-01-01\",\"coefficienttab\":10,"
            + "\"salaystructure\":[5],\"status\":\"C\",\"enable\":\"1\",\"datastatus\":\"1\",\"entryentity\":[{\"salstructurent\":5,"
            + "\"standarditem\":3,\"salarystandard\":7,\"coefficienttabent\":9},{\"salstructurent\":5,\"standarditem\":4}]}",
        "data hcdm_stdscm {\"number\":\"SCM2\",\"iscurrentversion\":true,\"name\":\"Scheme two\",\"country\":1,\"coefficienttab\":9,\"salaystructure\":[5],"
            + "\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"salstructurent\":5,\"standarditem\":3}]}"};

    private static String[] script(String... lines) {
        return with(DATA, lines);
    }

    /**
     * One test revokes a permission item, so restoring here keeps it from leaking into the next
     * test.
     */
    @After
    public void restorePermissions() {
        PermissionServiceHelper.restoreAll();
    }

    @Test
    public void structuresAddTheirItemsAndRemovingOneAsksBeforeClearingItsRows() {
        // S01 brings one row for each of its items, BASE and POST. Clearing it asks first: cancel
        // keeps [5(S01)], and OK empties the entry.
        List<String> out = run(script("open hcdm_stdscm", "set country CN", "set salaystructure S01", "show entryentity",
            "set salaystructure null", "answer cancel", "show salaystructure", "set salaystructure null", "answer ok", "show entryentity"));
        assertPrinted(out, "entryentity: 2 rows", "row 0: seq=1, salstructurent=5(S01), standarditem=3(BASE)",
            "row 1: seq=2, salstructurent=5(S01), standarditem=4(POST)",
            "confirm (OKCancel): 修改薪酬结构，以下存在关联关系的数据将被清空。 | 体系设置：Staff structure下所有数据。",
            "salaystructure = [5(S01)]", "entryentity: 0 rows");
    }

    @Test
    public void standardTablesAreAddedInBulkFromTheLookupSelection() {
        // The lookup offers one table, STD02. Choosing it appends it as a third row to SCM1's two.
        List<String> out = run(script("open hcdm_stdscm {\"pkId\":11}", "click addsalarystandard", "show",
            "select billlistap 0", "close", "show entryentity"));
        assertPrinted(out, "show form list of hcdm_salarystandard (lookup)", "row 0: number=STD02", "1 rows",
            "entryentity: 3 rows", "row 2: seq=3, salarystandard=8(STD02)");
    }

    @Test
    public void coefficientTablesShowTheirLatestNumberAndLinkToTheirCoefficients() {
        // latestcoefficientnum comes from CT01's latestcoefnum, 3. The header link latestcoefnum
        // points at CT09, which is disabled, so it gives an error instead of a list.
        List<String> out = run(script("open hcdm_stdscm {\"pkId\":11}", "show entryentity",
            "set coefficienttabent CT01 1", "show entryentity", "click latestcoefficientnum 1", "close", "click latestcoefnum"));
        assertPrinted(out, "row 0: seq=1, salstructurent=5(S01), standarditem=3(BASE), salarystandard=7(STD01), coefficienttabent=9(CT01), "
                + "latestcoefficientnum=3",
            "coefficienttabent=9(CT01), latestcoefficientnum=3", "show form list of hcdm_coefficient {\"params_defaulttable\":\"9\"}",
            "error: 薪酬标准系数表“Old coefficients”已禁用。");
    }

    @Test
    public void changedItemsOfTheStructuresAskToChangeTheScheme() {
        // SCM3 is stored as 13 and holds only BASE, while S01 holds BASE and POST. Opening it asks
        // to change the scheme, and OK stores a history version.
        List<String> out = run(script("data hcdm_stdscm {\"number\":\"SCM3\",\"name\":\"Scheme three\",\"country\":1,\"salaystructure\":[5],"
            + "\"status\":\"C\",\"enable\":\"1\",\"datastatus\":\"1\",\"entryentity\":[{\"salstructurent\":5,\"standarditem\":3}]}",
            "open hcdm_stdscm {\"pkId\":13}", "answer ok"));
        assertPrinted(out, "confirm (OKCancel): 系统校验出，薪酬结构中定调薪项目已经发生变化，是否变更薪酬体系？ | 当前薪酬体系中包含定调薪项目有：Base pay; "
            + "当前所选薪酬结构中包含定调薪项目有：Base pay、Post pay", "op insertdata_his: saved [");
        // With this permission item of hcdm_stdscm revoked, opening SCM1 must raise no confirm.
        PermissionServiceHelper.revoke("hcdm_stdscm", "4715a0df000000ac");
        out = run(script("open hcdm_stdscm {\"pkId\":11}"));
        assertNotPrinted(out, "confirm");
    }

    @Test
    public void anEarlierEffectiveDateAsksBeforeClearingLaterTables() {
        // STD02 is first effective on 2026-06-01. Moving bsed to 2025-01-01 makes it unusable,
        // which asks first: cancel keeps 2026-12-01, and OK clears it from row 0.
        List<String> out = run(script("open hcdm_stdscm", "set country CN", "set bsed 2026-12-01", "set salaystructure S01",
            "set salarystandard STD02 0", "set bsed 2025-01-01", "answer cancel", "show bsed", "set bsed 2025-01-01", "answer ok",
            "show entryentity"));
        assertPrinted(out, "confirm (OKCancel): 修改生效日期后，以下薪酬标准表将无法使用，系统将清空已填写的薪酬标准表，是否继续？ | "
                + "Staff structure-Base pay：Base table 2026",
            "bsed = 2026-12-01", "confirm (OKCancel)", "row 0: seq=1, salstructurent=5(S01), standarditem=3(BASE)");
        assertNotPrinted(out, "salarystandard=8(STD02)");
    }

    @Test
    public void tablesClearedByAnEarlierEffectiveDateTakeTheirMatchSettingsWithThem() {
        // The match strategy set on the cleared row is removed along with its table, and the row's
        // match columns become locked again.
        List<String> out = run(script("open hcdm_stdscm", "set country CN", "set bsed 2026-12-01", "set salaystructure S01",
            "set salarystandard STD02 0", "set matchstrategy 1 0", "set bsed 2025-01-01", "answer ok", "show"));
        assertPrinted(out, "row 0: seq=1, salstructurent=5(S01), standarditem=3(BASE)",
            "locked [entryentity[0].ismatchgraderank, entryentity[0].matchstrategy, entryentity[0].excesscontrol");
        assertNotPrinted(out, "matchstrategy=1");
    }

    @Test
    public void rowsWithoutATableHaveTheirMatchColumnsLocked() {
        // Row 0 has STD01 and stays unlocked. Row 1 has no table, so its match columns are locked.
        List<String> out = run(script("open hcdm_stdscm {\"pkId\":11}", "show"));
        assertPrinted(out, "locked [entryentity[1].ismatchgraderank, entryentity[1].matchstrategy, entryentity[1].excesscontrol]");
        assertNotPrinted(out, "entryentity[0]");
    }

    @Test
    public void selectionsAreFilteredByCountryOrgStatusItemAndEffectiveDate() {
        // The structure and table F7s refuse to open until country and bsed are set. S02 belongs
        // to SG and is filtered out. STD02 starts after 2026-01-01. CT09 is dropped by the enabled
        // filter that the runner adds itself, which is left out of the printed filters.
        List<String> out = run(script("open hcdm_stdscm", "f7 salaystructure", "set country CN", "f7 salaystructure",
            "close", "set salaystructure S01", "f7 salarystandard 0", "set bsed 2026-01-01", "f7 salarystandard 0", "close", "f7 coefficienttab"));
        assertPrinted(out, "error: 请先填写国家/地区。", "f7 salaystructure cancelled",
            "f7 salaystructure filters [(country = 1 OR country is null), (status = 'C' AND enable = '1' AND id is not null)] -> [S01]",
            "error: 请先填写生效日期。", "f7 salarystandard cancelled",
            "f7 salarystandard filters [(country = 1 OR country is null), (id is not null AND salarystditem.salaryitem = 3), "
                + "firstbsed <= 2026-01-01] -> [STD01]",
            "f7 coefficienttab filters [id is not null] -> [CT01]", "show form list of hcdm_coefficienttab (lookup)");
    }

    @Test
    public void changingTheCountryAsksAndClearsTheOtherCountrysData() {
        // Changing from CN to SG asks first. OK removes S01 and its rows and keeps S02 with its
        // BASE row.
        List<String> out = run(script("open hcdm_stdscm {\"pkId\":11}", "set salaystructure S01,S02",
            "set country SG", "answer cancel", "show country", "set country SG", "answer ok", "show"));
        assertPrinted(out, "confirm (OKCancel): 修改国家/地区后，以下与原国家/地区相关的数据将被清空，是否继续？ | 薪酬结构：Staff structure; "
                + "体系设置：Staff structure、Staff structure下所有数据。",
            "country = 1(CN)", "country = 2(SG)", "salaystructure = [6(S02)]", "entryentity: 1 rows",
            "row 0: seq=1, salstructurent=6(S02), standarditem=3(BASE)");
    }

    @Test
    public void schemeListLinksToStandardsCoefficientTablesAndStructures() {
        // The list has one row per scheme entry: SCM2 once and SCM1 twice. Row 1 is SCM1's first
        // entry, which links STD01 and the disabled CT09. Row 0 is SCM2, whose table is CT01.
        List<String> out = run(script("open bos_list {\"billFormId\":\"hcdm_stdscm\"}", "show", "click salarystandard_name 1", "close",
            "click coefficienttab_name 1", "click coefficienttab_name 0", "close", "click salaystructure_name 0", "show", "close",
            "select billlistap 1", "op copy"));
        assertPrinted(out, "columns [fseq(pinned), number(pinned)(link), name(pinned)",
            "row 0: fseq=1, number=SCM2", "row 1: fseq=1, number=SCM1", "row 2: fseq=2, number=SCM1", "3 rows",
            "show form list of hcdm_salarystandard {\"filterColumnParam\":{\"name\":\"Base table 2024\",\"number\":\"STD01\"}}",
            "error: 薪酬标准系数表“Old coefficients”已禁用。",
            "show form list of hcdm_coefficienttab {\"filterColumnParam\":{\"name\":\"Region coefficients\",\"number\":\"CT01\"}}",
            "show form list of hcdm_salaystructure {\"filterColumnParam\":{\"name\":[\"Staff structure\"],\"number\":[\"S01\"]}}",
            "row 0: number=S01", "selected [5]", "show form hcdm_stdscm (ADDNEW)");
    }

    @Test
    public void historyFieldOfASchemeOpensTheSchemeThroughTheFilesPlugin() {
        // File F1 is stored as 13 and refers to scheme 11. Clicking its stdscm field opens that
        // scheme for viewing, with an empty stdTableId list.
        List<String> out = run(script("data hcdm_adjfileinfo {\"number\":\"F1\",\"stdscm\":11}", "open hcdm_adjfileinfo {\"pkId\":13}",
            "click stdscm"));
        assertPrinted(out, "show form hcdm_stdscm (VIEW) {\"stdTableId\":[],\"sourceSign\":\"null_stdscmhis\"} pkId=11");
    }
}
