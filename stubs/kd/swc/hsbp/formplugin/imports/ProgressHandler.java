// Outside module stand-in: the progress of an import: rows done and failed, the errors by row, the error file.
package kd.swc.hsbp.formplugin.imports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

/**
 * The progress of an import: the rows to do, those done well and those failed, the error messages by Excel row and
 * the url of the error file. With a page cache it writes itself, as JSON, under {@value #CACHE_KEY} at each change,
 * for the progress page.
 */
public class ProgressHandler implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The page-cache key of the progress. */
    public static final String CACHE_KEY = "progressDataCache";
    private int total;
    private int success;
    private int failedRow;
    private String errorLogFile;
    private Map<Integer, List<String>> logCache = new LinkedHashMap<>();
    private transient IPageCache pageCache;

    public ProgressHandler() {
    }

    public ProgressHandler(int total, IPageCache pageCache) {
        this.total = total;
        this.pageCache = pageCache;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
        cache();
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailedRow() {
        return failedRow;
    }

    public void setFailedRow(int failedRow) {
        this.failedRow = failedRow;
    }

    /** The rows done, well or not. */
    public int getHandled() {
        return success + failedRow;
    }

    /** The percentage done: 100 when every row is done (or there are none). */
    public int getProgress() {
        return total <= 0 ? 100 : Math.min(100, getHandled() * 100 / total);
    }

    public String getErrorLogFile() {
        return errorLogFile;
    }

    public void setErrorLogFile(String errorLogFile) {
        this.errorLogFile = errorLogFile;
        cache();
    }

    /** The error messages by Excel row. */
    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<String>> logCache) {
        this.logCache = logCache;
    }

    public void putRowError(int row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        cache();
    }

    /** Sets the rows done well and failed. */
    public void updateProgress(int success, int failed) {
        this.success = success;
        this.failedRow = failed;
        cache();
    }

    /** Adds rows done well and failed. */
    public void incrByProgress(int success, int failed) {
        this.success += success;
        this.failedRow += failed;
        cache();
    }

    private void cache() {
        if (pageCache != null) {
            pageCache.put(CACHE_KEY, JSON.toJSONString(this));
        }
    }
}
