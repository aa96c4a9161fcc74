/*
 * Serializable holder of a numbering policy plus the text placed before and after the number, with
 * plain accessors and no checks on any value.
 */
package kd.swc.hcdm.business.vo.salarystandard;

import java.io.Serializable;

import kd.swc.hcdm.business.enums.SalaryStandardPreDataPolicyType;

/**
 * How the name designer proposes names for new rows: the numbering policy and the text before and
 * after the number.
 */
public class SalaryStandardPreDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to NUMBER only through the no-arg constructor; the three-argument constructor and
     * the setter store whatever they get, null included.
     */
    private SalaryStandardPreDataPolicyType preDataPolicyType = SalaryStandardPreDataPolicyType.NUMBER;

    /**
     * Prefix and suffix start as null, and nothing here turns them into empty strings.
     */
    private String prefix;

    private String suffix;

    public SalaryStandardPreDataParam() {
    }

    public SalaryStandardPreDataParam(SalaryStandardPreDataPolicyType preDataPolicyType, String prefix, String suffix) {
        this.preDataPolicyType = preDataPolicyType;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public SalaryStandardPreDataPolicyType getPreDataPolicyType() {
        return preDataPolicyType;
    }

    public void setPreDataPolicyType(SalaryStandardPreDataPolicyType preDataPolicyType) {
        this.preDataPolicyType = preDataPolicyType;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
