// Outside module stand-in: the HR strategy service: the HR business unit that manages an organisation's employees.
package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The HR strategy service ("hrcs", IHRCSStrategyService) as far as this program calls it. The HR business unit
 * that manages the employees of an administrative organisation is the one its record names ("org").
 */
public class HRCSStrategyService {
    /**
     * The HR business unit ("hrbu", the organisation record) managing the employees of an administrative organisation
     * (its boid, or its id); empty when the organisation or its unit is unknown.
     */
    public Map<String, Object> getHrbuFromManageEmpStrategy(Long adminOrgId, Long positionId, Long businessTypeId, Long jobId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] adminOrgs = BusinessDataServiceHelper.load("haos_adminorghr", "id,boid,org",
            new QFilter[] {new QFilter("boid", "=", adminOrgId).or(new QFilter("id", "=", adminOrgId))});
        if (adminOrgs.length > 0 && adminOrgs[0].getDynamicObject("org") != null) {
            result.put("hrbu", adminOrgs[0].getDynamicObject("org"));
        }
        return result;
    }
}
