package kd.swc.hcdm.business.salarystandard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataOutbound;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Keeps the salary standard a page works on, and the ids of the pages it opened, in the application
 * cache under the page id, so that the pages opened from it (grid, display settings, contrast pages)
 * can read it. The standard is kept as JSON text, so each read gives a fresh copy.
 */
public class SalaryStandardCacheHelper {

    /**
     * Every helper uses this one cache. Keys are the page id plus one of the suffixes below, so
     * entries of different pages never collide.
     */
    private static final String CACHE_NAME = "hcdm_salarystandard";

    private static final String KEY_ENTRY_DATA = "_entrydata";

    private static final String KEY_LAST_CALC = "_lastcalcentrydata";

    private static final String KEY_SECOND_PAGE = "_secondpageid";

    private static final String KEY_FOURTH_PAGE = "_fourthpageid";

    private static final String KEY_STD_GRID_PAGE = "_stdgridpageid";

    private static final String KEY_LITTLE_CONTRAST = "_littlecontrastsetgriddata";

    /**
     * clearCache removes exactly these suffixes. A key added without being listed here stays in
     * the cache after its page is cleared.
     */
    private static final String[] ALL_KEYS = {KEY_ENTRY_DATA, KEY_LAST_CALC, KEY_SECOND_PAGE, KEY_FOURTH_PAGE,
        KEY_STD_GRID_PAGE, KEY_LITTLE_CONTRAST};

    private SalaryStandardCacheHelper() {
    }

    private static ISWCAppCache cache() {
        return SWCAppCache.get(CACHE_NAME);
    }

    /**
     * Keeps the standard of a page.
     */
    public static void putEntryData(String pageId, SalaryStandardEntryData entryData) {
        cache().put(pageId + KEY_ENTRY_DATA, serializeWithUtils(entryData));
    }

    /**
     * The standard kept for a page; null when none is kept.
     */
    public static SalaryStandardEntryData getEntryData(String pageId) {
        return deserializeWithUtils(cache().get(pageId + KEY_ENTRY_DATA, String.class));
    }

    /**
     * Keeps the standard as it was at the last calculation of a page.
     */
    public static void putLastCalcEntryData(String pageId, SalaryStandardEntryData entryData) {
        cache().put(pageId + KEY_LAST_CALC, serializeWithUtils(entryData));
    }

    /**
     * The standard as it was at the last calculation of a page; null before the first calculation.
     */
    public static SalaryStandardEntryData getLastCalcEntryData(String pageId) {
        return deserializeWithUtils(cache().get(pageId + KEY_LAST_CALC, String.class));
    }

    /**
     * Records the display settings page opened from the design step of a main page.
     */
    public static void putSecondPageId(String mainPageId, String pageId) {
        cache().put(mainPageId + KEY_SECOND_PAGE, pageId);
    }

    public static String getSecondPageId(String mainPageId) {
        return cache().get(mainPageId + KEY_SECOND_PAGE, String.class);
    }

    /**
     * Records the contrast query page opened from the analysis step of a main page.
     */
    public static void putFourthPageId(String mainPageId, String pageId) {
        cache().put(mainPageId + KEY_FOURTH_PAGE, pageId);
    }

    public static String getFourthPageId(String mainPageId) {
        return cache().get(mainPageId + KEY_FOURTH_PAGE, String.class);
    }

    /**
     * Records the amount grid page opened for a main page.
     */
    public static void putStdGridPageId(String mainPageId, String gridPageId) {
        cache().put(mainPageId + KEY_STD_GRID_PAGE, gridPageId);
    }

    public static String getStdGridPageId(String mainPageId) {
        return cache().get(mainPageId + KEY_STD_GRID_PAGE, String.class);
    }

    /**
     * Keeps the contrast data the small contrast setting grid hands to its parent page.
     */
    public static void putLittleContrastSetGridData(String pageId, ContrastDataOutbound outbound) {
        cache().put(pageId + KEY_LITTLE_CONTRAST, JSON.toJSONString(outbound));
    }

    /**
     * Drops everything kept for a page.
     */
    public static void clearCache(String pageId) {
        for (String key : ALL_KEYS) {
            // Removing a key that holds nothing is harmless, so clearing a page that kept only
            // some entries is fine.
            cache().remove(pageId + key);
        }
    }

    /**
     * The JSON text of a standard; null gives null.
     */
    public static String serializeWithUtils(SalaryStandardEntryData entryData) {
        if (entryData == null) {
            return null;
        }
        // Without this feature, fastjson writes an object met a second time as a "$ref" path. With
        // it, every occurrence is written out in full, and a read gives separate copies.
        return JSON.toJSONString(entryData, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * The standard of a JSON text, its contrast properties given their configurations again; a blank
     * text gives null.
     */
    public static SalaryStandardEntryData deserializeWithUtils(String json) {
        // A missing or blank text gives null instead of a parse error, so callers only test for
        // null.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        SalaryStandardEntryData entryData = JSON.parseObject(json, SalaryStandardEntryData.class);
        if (entryData != null) {
            // After parsing, the configurations are attached again to the standard's own contrast
            // properties and to those of each contrast row.
            EntityConverter.attachPropConfig(entryData.getContrastPropEntities());
            for (ContrastRowDataEntity row : entryData.getContrastRowEntities()) {
                // Rows without properties are skipped.
                if (row.getProps() != null) {
                    EntityConverter.attachPropConfig(row.getProps());
                }
            }
        }
        return entryData;
    }
}
