/*
 * Covers the country checks behind changing a scheme's country. CountryHelper.setErrMsgMap writes
 * a record into an ordered map of message kinds only when its country differs, and getErrMsg joins
 * what the map holds. getSortLinkedMap fixes the order of the kinds, so it must be built before
 * setErrMsgMap fills it. Two further cases run the form host and check what a confirmed change
 * removes and how a structure's item selection is filtered.
 */
package kd.swc.hcdm.business.country;

import static host.Scripts.assertPrinted;
import static host.Scripts.file;
import static host.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/** The country rules the scheme's country change rests on. */
public class CountryHelperTest {

    /**
     * Gives the record a name and, only when countryId is not 0, a nested country object holding
     * that id; 0 stands for a record without a country.
     */
    private static DynamicObject record(String name, long countryId) {
        DynamicObject record = new DynamicObject();
        record.set("name", name);
        if (countryId != 0L) {
            DynamicObject country = new DynamicObject();
            country.set("id", countryId);
            record.set("country", country);
        }
        return record;
    }

    @Test
    public void onlyRecordsOfAnotherCountryAreReportedAndAReportedParentCoversItsChild() {
        // The order of this list is the order of the kinds in the joined message.
        Map<HCDMErrInfoEnum, StringJoiner> map = CountryHelper.getSortLinkedMap(
            Arrays.asList(HCDMErrInfoEnum.COMMON_SAL_STRUCTURE, HCDMErrInfoEnum.COMMON_SAL_STANDARD));
        // The same country, no country and a null record are all left out and return false.
        assertFalse(CountryHelper.setErrMsgMap(1L, map, record("Same", 1L), false, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE));
        assertFalse(CountryHelper.setErrMsgMap(1L, map, record("Global", 0L), false, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE));
        assertFalse(CountryHelper.setErrMsgMap(1L, map, null, false, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE));
        // Country 2 against the scheme's country 1 is reported and returns true.
        assertTrue(CountryHelper.setErrMsgMap(1L, map, record("Other", 2L), false, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE));
        // With the fourth argument true the call returns true but adds no text, which is why the
        // joined message holds only the structure entry for Other.
        assertTrue(CountryHelper.setErrMsgMap(1L, map, record("Child", 2L), true, HCDMErrInfoEnum.COMMON_SAL_STANDARD));
        assertEquals("薪酬结构：Other", CountryHelper.getErrMsg(map).toString());
    }

    @Test
    public void confirmedChangeClearsOnlyWhatTheQuestionNamedAndKeepsRecordsWithoutCountry() {
        // The references in these lines show the ids: countries 1 and 2, item 3, structures 4 to
        // 6, table 7 and scheme 8; S03 has no country.
        List<String> out = run("data bd_country {\"number\":\"CN\",\"name\":\"China\"}",
            "data bd_country {\"number\":\"SG\",\"name\":\"Singapore\"}",
            "data hsbs_standarditem {\"number\":\"BASE\",\"name\":\"Base pay\"}",
            "data hcdm_salaystructure {\"number\":\"S01\",\"name\":\"CN structure\",\"country\":1,\"entryentity\":[{\"standarditem\":3}]}",
            "data hcdm_salaystructure {\"number\":\"S02\",\"name\":\"SG structure\",\"country\":2,\"entryentity\":[{\"standarditem\":3}]}",
            "data hcdm_salaystructure {\"number\":\"S03\",\"name\":\"Any structure\",\"entryentity\":[{\"standarditem\":3}]}",
            "data hcdm_salarystandard {\"number\":\"STD03\",\"name\":\"Any table\"}",
            "data hcdm_stdscm {\"number\":\"SCM\",\"country\":1,\"salaystructure\":[4,5,6],\"entryentity\":[{\"salstructurent\":4,"
                + "\"standarditem\":3},{\"salstructurent\":5,\"standarditem\":3,\"salarystandard\":7},{\"salstructurent\":6,\"standarditem\":3}]}",
            "open hcdm_stdscm {\"pkId\":8}", "set country SG", "answer ok", "show");
        // After the change to SG is confirmed, the CN structure 4 and its entry row are removed;
        // the SG structure 5 and the country-less 6 remain, and the rows are renumbered from seq
        // 1.
        assertPrinted(out, "| 薪酬结构：CN structure; 体系设置：CN structure下所有数据。", "country = 2(SG)", "salaystructure = [5(S02), 6(S03)]", "entryentity: 2 rows",
            "row 0: seq=1, salstructurent=5(S02), standarditem=3(BASE), salarystandard=7(STD03)", "row 1: seq=2, salstructurent=6(S03)");
    }

    @Test
    public void aStructuresItemSelectionKeepsItsCountryBesideThePluginsFiltersAndAChangeKeepsGlobalItems() throws IOException {
        // The expected fragments follow the order of the script's steps, since assertPrinted looks
        // for each one after the previous match.
        List<String> out = run(file("scripts/salarystandard/country.script"));
        // The item selection keeps country 1 or no country beside the id and biztype filters;
        // after the country changes only the global item GLOB stays in the entry.
        assertPrinted(out, "salaystructure = [8(S03)]", "-> [S02, S03]", "error: 请先填写国家/地区。", "f7 standarditem cancelled",
            "f7 standarditem filters [(country = 1 OR country is null), id not in (0), biztype like '%1%'] -> [BASE, GLOB]",
            "| 定调薪项目：Base pay", "entryentity: 1 rows", "row 0: seq=1, standarditem=5(GLOB)", "-> [SGPAY]");
    }
}
