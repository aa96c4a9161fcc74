package kd.swc.hcdm.business.adjapprbill.analysis;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Keys and cache of the nine-grid analysis: joins and splits the parts of its composite keys, and remembers per
 * user and bill the decision configuration and standard item last shown, so the chart reopens on them.
 */
public final class NineGridCacheHelper {

    /** Joins the parts of a composite key; chosen so that ids and codes never contain it. */
    private static final String SEPARATOR = "#@#";

    private static final String CACHE_NAME = "hcdm_ninegrid";

    private NineGridCacheHelper() {
    }

    /**
     * A composite key of the given parts, in order.
     */
    public static String generateKey(String... parts) {
        // A part that contains the separator would come back from parseKey as extra parts.
        return String.join(SEPARATOR, parts);
    }

    /**
     * The parts of a composite key, in order.
     */
    public static String[] parseKey(String key) {
        // The limit -1 keeps trailing empty parts, so generateKey("a", "") parses back to two
        // parts. split takes a regex, and "#@#" has no special characters.
        return key.split(SEPARATOR, -1);
    }

    /**
     * Remembers the key of (configuration id, standard item id) last shown for a bill.
     */
    public static void putCfgIdAndStdItemId(String billNo, String cfgIdAndStdItemId) {
        getCache().put(cacheKey(billNo), cfgIdAndStdItemId);
    }

    /**
     * The key of (configuration id, standard item id) last shown for a bill, or null.
     */
    public static String getCfgIdAndStdItemId(String billNo) {
        return getCache().get(cacheKey(billNo), String.class);
    }

    private static ISWCAppCache getCache() {
        return SWCAppCache.get(CACHE_NAME);
    }

    private static String cacheKey(String billNo) {
        // Prefixing the user id keeps users apart. For one user, each bill number keeps only its
        // last value.
        return RequestContext.get().getCurrUserId() + SEPARATOR + billNo;
    }
}
