package kd.swc.hcdm.business.salaryadjfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.license.LicenseServiceHelper;

/**
 * Checks of the licence ("certificate") of the compensation module: how many employees may have
 * adjustment files (hcdm_adjfileinfo). The licensed number comes from the platform's licence service for the
 * application's adjustment-file group. The employees licensed are the first ones to get an adjustment file (by file
 * id).
 */
public class AdjFileCertCommonHelper {

    private static final String APP_ID = "0VO5EV13=I9W";

    private static final String CERT_GROUP = "hcdm_adjfile";

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    private static final String RES = "swc-hcdm-business";

    private AdjFileCertCommonHelper() {
    }

    /**
     * Whether the licence leaves room for employees beyond those that have adjustment files; when not, the view
     * shows why.
     */
    public static boolean verifyCertCount(IFormView view) {
        // A limit of 0 or less refuses every new employee, since the count used is never negative.
        int limit = getCertCount();
        int used = fileEmployeesInOrder().size();
        // Reaching the limit is enough to refuse, as one more employee would exceed it.
        if (used >= limit) {
            view.showErrorNotification(String.format(ResManager.loadKDString(
                "定调薪档案人数（%1$s）已达到许可数量（%2$s），请联系管理员。", "AdjFileCertCommonHelper_0", RES), used, limit));
            return false;
        }
        return true;
    }

    /**
     * Why some of the given adjustment files may not be used: their employees are beyond the licensed
     * number. Null when all may be used.
     */
    public static String verifyExistFile(List<Long> fileIds) {
        int limit = getCertCount();
        if (fileIds == null || fileIds.isEmpty()) {
            return null;
        }
        List<Long> employees = new ArrayList<>(fileEmployeesInOrder());
        // The licensed employees are the first `limit` employees in file id order. Example: files
        // 1 (employee A), 2 (B), 3 (A) and 4 (C) with a limit of 2 license A and B, so file 4 is
        // reported.
        Set<Long> licensed = new HashSet<>(employees.subList(0, Math.min(limit, employees.size())));
        // Ids that match no file are not reported.
        DynamicObjectCollection files = QueryServiceHelper.query(ADJ_FILE, "id,number,employee.id",
            new QFilter[] {new QFilter("id", "in", fileIds)});
        List<String> outside = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            if (!licensed.contains(file.getLong("employee.id"))) {
                outside.add(file.getString("number"));
            }
        }
        if (outside.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("定调薪档案“%1$s”的人员超出许可数量（%2$s），不能使用。",
            "AdjFileCertCommonHelper_1", RES), String.join("、", outside), limit);
    }

    private static int getCertCount() {
        return LicenseServiceHelper.getLicensedCount(APP_ID, CERT_GROUP);
    }

    private static Set<Long> fileEmployeesInOrder() {
        // Files are ordered by id, so the insertion-ordered set keeps each employee at the
        // position of their earliest file. An employee with several files counts once.
        DynamicObjectCollection files = QueryServiceHelper.query(ADJ_FILE, "id,employee.id", new QFilter[0], "id");
        Set<Long> employees = new LinkedHashSet<>(files.size());
        for (DynamicObject file : files) {
            long employeeId = file.getLong("employee.id");
            // Files without an employee take no licence.
            if (employeeId != 0) {
                employees.add(employeeId);
            }
        }
        return employees;
    }
}
