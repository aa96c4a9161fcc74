// Outside module stand-in: the HR basic service: the employee groups an application uses, from the store.
package kd.hr.hbss.mservice;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The HR basic service ("hbss", IHBSSService) as far as this program calls it: the employee groups
 * ({@value #EMPGROUP}) that an application uses.
 */
public class HBSSService {
    public static final String EMPGROUP = "hbss_empgroup";

    /** The ids of the employee groups in the store; none when the store knows no groups. */
    public List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        if (!Metadata.hasEntity(EMPGROUP)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(EMPGROUP, "id", new QFilter[0])) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
