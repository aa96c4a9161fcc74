// Platform stand-in: the numbering rules of bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Gives a new bill its number. */
public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject data, String orgId);
}
