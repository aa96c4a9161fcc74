// Platform stand-in: bill numbers: the entity's name and a running count of the run.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers "entity-0001", "entity-0002" ... per entity. */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static synchronized String readNumber(String entityNumber, DynamicObject data, String orgId) {
        int next = COUNTERS.merge(entityNumber, 1, Integer::sum);
        return String.format("%s-%04d", entityNumber, next);
    }

    /** The numbering service over the same counters. */
    public static ICodeRuleService service() {
        return CodeRuleServiceHelper::readNumber;
    }
}
