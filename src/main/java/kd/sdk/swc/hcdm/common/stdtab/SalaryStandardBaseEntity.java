/*
 * Holds the header values of a salary standard as plain fields with a no-argument constructor and
 * getters and setters, so it can be filled field by field. The rank and salary count switches are
 * kept as int codes. isUseSalaryRank reads the rank code as a boolean and is marked so fastjson
 * neither writes nor reads it, leaving only the int field in JSON. Currency and the grade/rank
 * order start as empty objects rather than null.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.math.BigDecimal;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The header of a salary standard (hcdm_salarystandard): its type, calculation method, country,
 * currency, whether ranks and salary counts are used (1 or 0), the amount of one salary count and the
 * stored grade and rank order.
 */
public class SalaryStandardBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private SalaryStandardTypeEnum type;

    private CalculationMethodEnum calcMethod;

    private Long countryId;

    private Long createOrgId;

    /**
     * Starts as an empty currency so a new header returns an object here, but setCurrencyEntity
     * stores its argument as given, null included.
     */
    private StdCurrencyEntity currencyEntity = new StdCurrencyEntity();

    /**
     * 1 means ranks are used; every other value, including the default 0, counts as not used.
     */
    private int isUseSalaryRank;

    private int isUseSalaryCount;

    /**
     * Has no default, so it stays null until set, even when the salary count switch is 1.
     */
    private BigDecimal salaryCountAmount;

    /**
     * The empty entity's stored text is null, so a new header carries no grade or rank order until
     * one is set.
     */
    private GradeRankSeqMapEntity gradeRankSeqMapEntity = new GradeRankSeqMapEntity();

    public SalaryStandardBaseEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalaryStandardTypeEnum getType() {
        return type;
    }

    public void setType(SalaryStandardTypeEnum type) {
        this.type = type;
    }

    public CalculationMethodEnum getCalcMethod() {
        return calcMethod;
    }

    public void setCalcMethod(CalculationMethodEnum calcMethod) {
        this.calcMethod = calcMethod;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public StdCurrencyEntity getCurrencyEntity() {
        return currencyEntity;
    }

    public void setCurrencyEntity(StdCurrencyEntity currencyEntity) {
        this.currencyEntity = currencyEntity;
    }

    public int getIsUseSalaryRank() {
        return isUseSalaryRank;
    }

    public void setIsUseSalaryRank(int isUseSalaryRank) {
        this.isUseSalaryRank = isUseSalaryRank;
    }

    /**
     * Whether the standard uses ranks.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isUseSalaryRank() {
        // Only the exact value 1 counts, so a code of 2 or -1 reads as false.
        return isUseSalaryRank == 1;
    }

    public int getIsUseSalaryCount() {
        return isUseSalaryCount;
    }

    public void setIsUseSalaryCount(int isUseSalaryCount) {
        this.isUseSalaryCount = isUseSalaryCount;
    }

    public BigDecimal getSalaryCountAmount() {
        return salaryCountAmount;
    }

    public void setSalaryCountAmount(BigDecimal salaryCountAmount) {
        this.salaryCountAmount = salaryCountAmount;
    }

    public GradeRankSeqMapEntity getGradeRankSeqMapEntity() {
        return gradeRankSeqMapEntity;
    }

    public void setGradeRankSeqMapEntity(GradeRankSeqMapEntity gradeRankSeqMapEntity) {
        this.gradeRankSeqMapEntity = gradeRankSeqMapEntity;
    }
}
