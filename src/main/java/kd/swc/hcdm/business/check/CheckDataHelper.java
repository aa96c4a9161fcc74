package kd.swc.hcdm.business.check;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.BaseResult;

/**
 * Runs data checks and words their outcome as one line of a check report.
 */
public final class CheckDataHelper {

    private static final Log LOGGER = LogFactory.getLog(CheckDataHelper.class);

    private CheckDataHelper() {
    }

    /**
     * Runs one check and returns the report line: the scene followed by "passed", or by "failed"
     * with the offending values, or by the error when the check could not run. The line ends with a
     * line break.
     */
    public static String checkPoint(ICheckService checkService, String scene, DBRoute dbRoute, String checkSql) {
        // A null scene starts the line empty instead of with the text "null".
        StringBuilder line = new StringBuilder(scene == null ? "" : scene);
        try {
            BaseResult<Set<Object>> result = checkService.doCheck(dbRoute, checkSql);
            if (result != null && result.isSuccess()) {
                line.append(ResManager.loadKDString("检查通过。", "CheckDataHelper_0", "swc-hcdm-business"));
            } else {
                line.append(ResManager.loadKDString("检查不通过，异常数据：", "CheckDataHelper_1", "swc-hcdm-business"));
                // A null result counts as a failed check, and its values print as "[]".
                line.append(describe(result == null ? null : result.getData()));
                if (result != null && result.getMsg() != null && !result.getMsg().isEmpty()) {
                    line.append(' ').append(result.getMsg());
                }
            }
        } catch (Exception e) {
            // Any exception from the check, including a null check service, goes into the line
            // rather than stopping the report.
            LOGGER.error("check data fail, scene = " + scene, e);
            line.append(ResManager.loadKDString("检查执行失败：", "CheckDataHelper_2", "swc-hcdm-business"))
                .append(e.getMessage());
        }
        return line.append('\n').toString();
    }

    /**
     * The values of the data, flattened one level (a check returns its ids as a set inside a set).
     */
    private static String describe(Set<Object> data) {
        StringBuilder text = new StringBuilder("[");
        if (data != null) {
            boolean first = true;
            for (Object value : data) {
                // For example, data {{1,2},{3}} prints as "[1,2,3]". A value that is not a
                // collection prints as itself.
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                for (Object item : values) {
                    // Only items after the first get a leading comma.
                    if (!first) {
                        text.append(',');
                    }
                    text.append(item);
                    first = false;
                }
            }
        }
        return text.append(']').toString();
    }
}
