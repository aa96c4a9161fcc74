package kd.swc.hcdm.business.salaryadjfile.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Reads of adjustment files (hcdm_adjfileinfo) and of the person data an adjustment file shows: assignments
 * (hrpi_empposorgrel), non-sensitive person properties (hrpi_pernontsprop), contacts (hrpi_percontact) and employee
 * groups (hbss_empgroup).
 */
public final class SalaryAdjFileServiceHelper {

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";

    private static final String EMP_POS_ORG_REL_FIELDS = "id,number,isprimary,datastatus,startdate,person,employee,"
        + "employee.empnumber,depemp,job,position,adminorg,company";

    private SalaryAdjFileServiceHelper() {
    }

    /**
     * The status of an adjustment file (A draft, B submitted, C audited, D invalid, E abandoned), or null when the file
     * does not exist.
     */
    public static String getAdjFileStatuByFileId(String fileId) {
        if (SWCStringUtils.isEmpty(fileId)) {
            return null;
        }
        DynamicObject file = new SWCDataServiceHelper(ADJ_FILE).queryOne("id,status",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(fileId))});
        return file == null ? null : file.getString("status");
    }

    /**
     * The adjustment file with all its references (person, employee, assignment, organisations), or null.
     */
    public static DynamicObject queryAdjFileInfoByFileId(Long fileId) {
        if (fileId == null) {
            return null;
        }
        // This loads the whole entity with its references, unlike the other reads here, which name
        // their fields.
        return BusinessDataServiceHelper.loadSingle(fileId, ADJ_FILE);
    }

    /**
     * The assignments of the given assignment relations (depemp), primary assignments and latest starts first.
     *
     * @param depempIds ids of the employees' assignment relations
     * @param onlyCurrentVersion whether only current versions are read
     */
    public static DynamicObject[] queryJobByPersonalEmpposorgrel(Set<Long> depempIds, boolean onlyCurrentVersion) {
        QFilter filter = new QFilter("depemp.id", "in", depempIds);
        if (onlyCurrentVersion) {
            // Without this filter, every version of each assignment is returned.
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        return new SWCDataServiceHelper(EMP_POS_ORG_REL).query(EMP_POS_ORG_REL_FIELDS, new QFilter[] {filter},
            "isprimary desc,startdate desc");
    }

    /**
     * The assignments of the given employees that carry one of the given business numbers.
     *
     * @param employeeIds the employees
     * @param bizNumbers business numbers (assignment numbers) to keep
     * @param onlyCurrentVersion whether only current versions are read
     */
    public static DynamicObject[] queryJobByPersonalEmpposorgrel(Set<Long> employeeIds, Set<String> bizNumbers,
        boolean onlyCurrentVersion) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds);
        // Both filters must match: the employee is in the set and the number is in the set.
        filter.and(new QFilter("number", "in", bizNumbers));
        if (onlyCurrentVersion) {
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        // No order is given, so the result is in whatever order the query returns.
        return new SWCDataServiceHelper(EMP_POS_ORG_REL).query(EMP_POS_ORG_REL_FIELDS, new QFilter[] {filter});
    }

    /**
     * Filters that keep the base data of an entity shared to the organisations the user has permission on; null when
     * the entity gives no such filter.
     */
    public static List<QFilter> getBaseOrgFilters(HasPermOrgResult permOrgs, String entityName) {
        // Null means no restriction. That is the case when there is no permission result or the
        // user has permission on all organisations.
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return null;
        }
        QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, permOrgs.getHasPermOrgs(), true);
        // An entity that gives no base data filter is not restricted either.
        if (filter == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        return filters;
    }

    /**
     * Non-sensitive properties of a person by the asked keys: GENDER (gender number, 1 male, 2 female),
     * COUNTRYNAME and COUNTRYLOGO (name and logo of the nationality). Keys without a value are left out.
     */
    public static Map<String, Object> getPernontsprop(Long personId, String[] fields) {
        Map<String, Object> result = new HashMap<>(4);
        // A null or 0 person id gives an empty map, never null.
        if (personId == null || personId == 0L) {
            return result;
        }
        DynamicObject props = new SWCDataServiceHelper("hrpi_pernontsprop").queryOne(
            "id,gender,gender.number,nationality,nationality.name,nationality.logo",
            new QFilter[] {new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", "1")});
        if (props == null) {
            return result;
        }
        // The fields array must not be null. Keys other than the three named ones are ignored.
        for (String field : fields) {
            Object value = null;
            if ("GENDER".equals(field)) {
                value = props.getString("gender.number");
            } else if ("COUNTRYNAME".equals(field)) {
                value = props.getString("nationality.name");
            } else if ("COUNTRYLOGO".equals(field)) {
                value = props.getString("nationality.logo");
            }
            // Null values are left out, so callers can test a key with containsKey.
            if (value != null) {
                result.put(field, value);
            }
        }
        return result;
    }

    /**
     * The current contact information (phone, e-mail) of a person, or null.
     */
    public static DynamicObject getPercontactDyobj(Long personId) {
        if (personId == null || personId == 0L) {
            return null;
        }
        // Only the current version of the contact is read.
        return new SWCDataServiceHelper("hrpi_percontact").queryOne("id,phone,peremail",
            new QFilter[] {new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * Ids of the audited, enabled employee groups a file may be assigned to.
     */
    public static List<Long> queryEmpGroup() {
        // Only enabled (1) and audited (C) groups are returned.
        DynamicObject[] groups = new SWCDataServiceHelper("hbss_empgroup").query("id",
            new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        List<Long> ids = new ArrayList<>(groups.length);
        for (DynamicObject group : groups) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }

    /**
     * Of the given records of an entity, the ids of those that are abandoned (data status -1).
     */
    public static Set<Long> getAbandonIds(String entityName, Set<Long> ids) {
        Set<Long> abandoned = new HashSet<>(ids.size());
        DynamicObject[] records = new SWCDataServiceHelper(entityName).query("id,datastatus",
            new QFilter[] {new QFilter("id", "in", ids), new QFilter("datastatus", "=", "-1")});
        for (DynamicObject record : records) {
            abandoned.add(record.getLong("id"));
        }
        return abandoned;
    }
}
