/*
 * A data holder for one ranking-list row, created in a single step by a nineteen-argument
 * constructor. The constructor fixes the identity, amount, currency and axis fields. Only the two
 * axis values and the job, department, job level and job grade fields have setters, so they can be
 * filled in after construction. The sequences of the two axis values have no setter.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One employee on the ranking list of the nine-grid analysis: the person and standard item, the summed adjustment
 * figures of the employee's rows, the employee's business data on both axes with their order on the axis, and the
 * job, department, job level and job grade shown beside them.
 */
public class RankingListEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * None of the fields is final; the ones without a setter can still be set only through the
     * constructor.
     */
    private Long id;
    private Long employeeId;
    private Long fileId;
    private String personNumber;
    private String personName;
    private Long standardItemId;
    private String standardItemName;
    private BigDecimal actualRange;
    private BigDecimal actualAmount;
    private Long depempId;
    private Long jobId;
    private BigDecimal finalamount;
    private Long adjCurrencyId;
    private BigDecimal aftersalaryseeprate;
    private BigDecimal aftersalarypercent;
    private String xaixsBizDataVal;
    private String yaixsBizDataVal;
    /**
     * Boxed Integers, so they may be null. Sorting on them with plain Integer comparison throws a
     * NullPointerException on a null sequence.
     */
    private Integer xaixsBizDataValSeq;
    private Integer yaixsBizDataValSeq;
    /**
     * The fields from jobName to jobgradeSeq are not constructor arguments, so they stay null
     * until their setters run.
     */
    private String jobName;
    private String departmentName;
    private String joblevelName;
    private String jobgradeName;
    /**
     * Kept apart from joblevelName and jobgradeName; setting a name leaves its sequence unchanged,
     * and setting a sequence leaves its name unchanged.
     */
    private Integer joblevelSeq;
    private Integer jobgradeSeq;

    /**
     * The arguments are positional and several share a type: seven are Long and five are
     * BigDecimal. Swapping two of them still compiles, so callers must follow the order of the
     * parameter list exactly.
     */
    public RankingListEntity(Long id, Long employeeId, Long fileId, String personNumber, String personName,
        Long standardItemId, String standardItemName, BigDecimal actualRange, BigDecimal actualAmount, Long depempId,
        Long jobId, BigDecimal finalamount, Long adjCurrencyId, BigDecimal aftersalaryseeprate,
        BigDecimal aftersalarypercent, String xaixsBizDataVal, String yaixsBizDataVal, Integer xaixsBizDataValSeq,
        Integer yaixsBizDataValSeq) {
        this.id = id;
        this.employeeId = employeeId;
        this.fileId = fileId;
        this.personNumber = personNumber;
        this.personName = personName;
        this.standardItemId = standardItemId;
        this.standardItemName = standardItemName;
        this.actualRange = actualRange;
        this.actualAmount = actualAmount;
        this.depempId = depempId;
        this.jobId = jobId;
        this.finalamount = finalamount;
        this.adjCurrencyId = adjCurrencyId;
        this.aftersalaryseeprate = aftersalaryseeprate;
        this.aftersalarypercent = aftersalarypercent;
        // The axis values set here can later be replaced through their setters, but their
        // sequences can be given only here.
        this.xaixsBizDataVal = xaixsBizDataVal;
        this.yaixsBizDataVal = yaixsBizDataVal;
        this.xaixsBizDataValSeq = xaixsBizDataValSeq;
        this.yaixsBizDataValSeq = yaixsBizDataValSeq;
    }

    public Long getId() {
        return id;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getFileId() {
        return fileId;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public String getStandardItemName() {
        return standardItemName;
    }

    public BigDecimal getActualRange() {
        return actualRange;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public Long getDepempId() {
        return depempId;
    }

    public Long getJobId() {
        return jobId;
    }

    public BigDecimal getFinalamount() {
        return finalamount;
    }

    public Long getAdjCurrencyId() {
        return adjCurrencyId;
    }

    public BigDecimal getAftersalaryseeprate() {
        return aftersalaryseeprate;
    }

    public BigDecimal getAftersalarypercent() {
        return aftersalarypercent;
    }

    public String getXaixsBizDataVal() {
        return xaixsBizDataVal;
    }

    /**
     * Replaces only the X-axis value; xaixsBizDataValSeq keeps the value the constructor gave it.
     */
    public void setXaixsBizDataVal(String xaixsBizDataVal) {
        this.xaixsBizDataVal = xaixsBizDataVal;
    }

    public String getYaixsBizDataVal() {
        return yaixsBizDataVal;
    }

    /**
     * Replaces only the Y-axis value; yaixsBizDataValSeq keeps the value the constructor gave it.
     */
    public void setYaixsBizDataVal(String yaixsBizDataVal) {
        this.yaixsBizDataVal = yaixsBizDataVal;
    }

    /**
     * No setter exists, so this is fixed at construction and may be null if the caller passed
     * null.
     */
    public Integer getXaixsBizDataValSeq() {
        return xaixsBizDataValSeq;
    }

    public Integer getYaixsBizDataValSeq() {
        return yaixsBizDataValSeq;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * The display fields set from here on are plain text, filled in by a caller after the row is
     * built; a row that is never filled keeps null here.
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getJoblevelName() {
        return joblevelName;
    }

    public void setJoblevelName(String joblevelName) {
        this.joblevelName = joblevelName;
    }

    public String getJobgradeName() {
        return jobgradeName;
    }

    public void setJobgradeName(String jobgradeName) {
        this.jobgradeName = jobgradeName;
    }

    public Integer getJoblevelSeq() {
        return joblevelSeq;
    }

    /**
     * Set apart from joblevelName, so the order of a level and its shown name are filled in
     * independently.
     */
    public void setJoblevelSeq(Integer joblevelSeq) {
        this.joblevelSeq = joblevelSeq;
    }

    public Integer getJobgradeSeq() {
        return jobgradeSeq;
    }

    /**
     * Set apart from jobgradeName, so the order of a grade and its shown name are filled in
     * independently.
     */
    public void setJobgradeSeq(Integer jobgradeSeq) {
        this.jobgradeSeq = jobgradeSeq;
    }
}
