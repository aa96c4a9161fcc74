// Outside module stand-in: the HR strategy service: the HR business unit that manages an organisation's employees.
package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;

/**
 * The HR strategy service ("hrcs", IHRCSStrategyService) as far as this program calls it. With one organisation,
 * the HR business unit that manages any administrative organisation is the signed-in organisation.
 */
public class HRCSStrategyService {
    /** The HR business unit ("hrbu", the organisation record) managing the employees of an administrative organisation. */
    public Map<String, Object> getHrbuFromManageEmpStrategy(Long adminOrgId, Long positionId, Long businessTypeId, Long jobId) {
        Map<String, Object> result = new HashMap<>();
        result.put("hrbu", Store.load("bos_org", RequestContext.get().getOrgId()));
        return result;
    }
}
