package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.sdk.swc.hcdm.common.stdtab.CalculationMethodEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;

/**
 * Rules of the display setting codes of a salary standard (see DisplayParamNew): -1 the setting does
 * not apply and is hidden, 0 off (or descending), 1 on (or ascending), 2 always on.
 */
public class DisplayParamHelper {

    /** The setting does not apply. */
    public static final int CODE_NOT_APPLY = -1;

    /** Off, or descending for a sort setting. */
    public static final int CODE_OFF = 0;

    /** On, or ascending for a sort setting. */
    public static final int CODE_ON = 1;

    private DisplayParamHelper() {
    }

    /**
     * Whether a setting with this code is shown for the user to change (codes 0 and 1).
     */
    public static boolean checkVisibleByCode(int code) {
        // -1 (does not apply) and 2 (always on) are never offered to the user.
        return code == CODE_OFF || code == CODE_ON;
    }

    /**
     * The code of a switch value: 1 for true, 0 for false or null.
     */
    public static int displayParamBooleanValueToInt(Boolean value) {
        // Null counts as false and gives 0.
        return Boolean.TRUE.equals(value) ? CODE_ON : CODE_OFF;
    }

    /**
     * The check box value of a code: true for on and always on.
     */
    public static boolean getValueForBooleanAp(int code) {
        // Code 2 gives true; -1 and 0 give false.
        return code >= CODE_ON;
    }

    /**
     * The code of a setting that becomes visible (1) or stops applying (-1).
     */
    public static int getCodeByVisible(boolean visible) {
        // This never yields 0 or 2.
        return visible ? CODE_ON : CODE_NOT_APPLY;
    }

    /**
     * The default of the switch "only salary counts": off when a salary count table uses salary
     * counts (useSalaryCount 1), else it does not apply.
     */
    public static int getDefaultCodeOfOnlyScByUseSc(int useSalaryCount, SalaryStandardTypeEnum typeEnum) {
        // Any other useSalaryCount, or any other type, gives -1.
        if (useSalaryCount == 1 && typeEnum == SalaryStandardTypeEnum.SALARYCOUNT) {
            return CODE_OFF;
        }
        return CODE_NOT_APPLY;
    }

    /**
     * The calculation methods a type of standard offers: a broadband table works out its ranks, gear
     * difference and median by either method; a salary count table has no calculation method.
     */
    public static List<CalculationMethodEnum> getAvailableCalcMethod(SalaryStandardTypeEnum typeEnum) {
        // A new mutable list is returned on each call.
        if (typeEnum == SalaryStandardTypeEnum.BROADBAND) {
            return new ArrayList<>(Arrays.asList(CalculationMethodEnum.EQUAL_DIFFERENCE,
                CalculationMethodEnum.GEAR_DIFFERENCE));
        }
        return new ArrayList<>(0);
    }
}
