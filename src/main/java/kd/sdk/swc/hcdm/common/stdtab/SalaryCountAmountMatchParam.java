package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A request to find where an amount (or salary count) falls in a salary standard table, for one
 * standard item. The amount is given in the table's currency; the coefficient, if any, scales the
 * table's amounts before comparing. With grade/rank matching on, only the cells of the person's
 * grade/rank range (grade id to rank ids) are searched.
 */
public class SalaryCountAmountMatchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key that ties this request to its SalaryCountAmountMatchResult, which carries the same
     * unionId.
     */
    private String unionId;

    private Long stdTableId;

    private Long itemId;

    /**
     * Given in the table's currency.
     */
    private BigDecimal amount;

    /**
     * Optional. Without it the table's amounts are compared unscaled.
     */
    private Long coeficientVid;

    private String matchStrategy;

    /**
     * Grade/rank matching switch, kept as text. It decides whether gradeRankInfo limits the
     * search.
     */
    private String isMatchGradeRank;

    /**
     * Grade id to the ids of that grade's ranks that may be searched.
     */
    private Map<Long, List<Long>> gradeRankInfo;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getCoeficientVid() {
        return coeficientVid;
    }

    public void setCoeficientVid(Long coeficientVid) {
        this.coeficientVid = coeficientVid;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public String getisMatchGradeRank() {
        return isMatchGradeRank;
    }

    public void setisMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public Map<Long, List<Long>> getGradeRankInfo() {
        return gradeRankInfo;
    }

    public void setGradeRankInfo(Map<Long, List<Long>> gradeRankInfo) {
        this.gradeRankInfo = gradeRankInfo;
    }
}
