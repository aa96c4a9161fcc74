// Platform stand-in: hands out the report cache, a map in memory.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The one report cache of the run. */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportTaskResult> results = new ConcurrentHashMap<>();
    private final IReportCache cache = new IReportCache() {
        @Override
        public void setReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            results.put(pageId + "/" + listKey, result);
        }

        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return results.get(pageId + "/" + listKey);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
