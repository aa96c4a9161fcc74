// Outside module stand-in: the HR common service: the prompts (hint texts) set up for forms, from the store.
package kd.hr.hrcs.mservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The HR common service ("hrcs", IHRCSService) as far as this program calls it: the prompts set up for the hint
 * controls of entities, records of {@value #PROMPT} with the entity ("entitynumber"), the control ("controlkey")
 * and the text ("content").
 */
public class HRCSService {
    public static final String PROMPT = "hrcs_prompt";

    /** The prompts of a hint control of an entity, by id; the data object is the one shown. */
    public Map<Long, String> queryPromptIdAndContent(String entityNumber, String controlKey, DynamicObject data) {
        Map<Long, String> prompts = new LinkedHashMap<>();
        if (!Metadata.hasEntity(PROMPT)) {
            return prompts;
        }
        for (DynamicObject prompt : BusinessDataServiceHelper.load(PROMPT, "id,content",
            new QFilter[] {new QFilter("entitynumber", "=", entityNumber), new QFilter("controlkey", "=", controlKey)})) {
            prompts.put(prompt.getLong("id"), prompt.getString("content"));
        }
        return prompts;
    }

    /** The prompt records of the ids. */
    public DynamicObject[] getPrompts(List<Long> ids) {
        if (!Metadata.hasEntity(PROMPT)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(PROMPT, "id,number,content", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
