/*
 * Salary standard view plugin that takes all its behaviour from SalaryStandardBaseEdit and adds
 * only three private string constants.
 */
package kd.swc.hcdm.formplugin.salarystandard;

/**
 * @Description 查看薪资标准
 *
 */
public class SalaryStdView extends kd.swc.hcdm.formplugin.salarystandard.SalaryStandardBaseEdit {

    private static final String CALLBACKID_EDIT_CLOSE_CALL_VIEW = "editCloseCallView";
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    private static final String FLEXPANE_SALARYCOUNT = "flexpane_salarycount";
}
