package kd.swc.hcdm.business.salaryadjfile;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Remembers the pages shown on an adjustment file page: the page of each section, in the file page's cache, and the
 * summary page of the file the user works on, in the application cache per user.
 */
public final class AdjFileCacheHelper {

    private static final String PART_PAGE_PREFIX = "adjfile_part_pageid_";

    private static final String SUMMARY_PAGE_KEY = "adjfile_summary_pageid_";

    private static final String APP_CACHE_NAME = "hcdm_adjfile";

    private AdjFileCacheHelper() {
    }

    /**
     * Keeps the page id of the page a section of the file page shows.
     */
    public static void putPageCache(IFormView fileView, SalaryAdjFilePartViewEnum part, FormShowParameter param) {
        // A missing view, section or page is silently ignored, so callers need no null checks of
        // their own.
        if (fileView == null || part == null || param == null) {
            return;
        }
        // There is one key per section name, so showing a section again replaces the page id kept
        // for it.
        fileView.getPageCache().put(PART_PAGE_PREFIX + part.name(), param.getPageId());
    }

    /**
     * Keeps the page id of the summary page the current user last opened.
     */
    public static void putSummaryPageCache(String pageId) {
        // The key holds only the user id, so each user has one summary page across all files.
        // Opening another file's summary replaces it.
        getAppCache().put(SUMMARY_PAGE_KEY + RequestContext.get().getCurrUserId(), pageId);
    }

    /**
     * The page id of the summary page the current user last opened, or null.
     */
    public static String getSummaryPageCache() {
        return getAppCache().get(SUMMARY_PAGE_KEY + RequestContext.get().getCurrUserId(), String.class);
    }

    private static ISWCAppCache getAppCache() {
        return SWCAppCache.get(APP_CACHE_NAME);
    }
}
