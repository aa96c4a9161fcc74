package kd.swc.hcdm.common.entity.adjapprbill;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.Pair;

/**
 * The standard range an amount falls into, stored as JSON in the "amountstdrange" field of adjustment rows and
 * salary records. For items that use ranks: per grade id, the rank ranges matched in it, each a pair of (highest
 * rank id, lowest rank id). For items without ranks: the grade ranges matched, each a pair of (lowest grade id,
 * highest grade id).
 */
public class AmountStdRangeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, List<Pair<Long, Long>>> amountStdRangeMap;

    private List<Pair<Long, Long>> amountStdNoUseRangeList;

    /**
     * The empty constructor and setters let the JSON in "amountstdrange" be read back. After this
     * constructor both fields are null until set.
     */
    public AmountStdRangeEntity() {
    }

    public AmountStdRangeEntity(Map<Long, List<Pair<Long, Long>>> amountStdRangeMap,
        List<Pair<Long, Long>> amountStdNoUseRangeList) {
        // Stores the given map and list themselves, not copies, so later changes to them show
        // here.
        this.amountStdRangeMap = amountStdRangeMap;
        this.amountStdNoUseRangeList = amountStdNoUseRangeList;
    }

    public Map<Long, List<Pair<Long, Long>>> getAmountStdRangeMap() {
        return amountStdRangeMap;
    }

    public void setAmountStdRangeMap(Map<Long, List<Pair<Long, Long>>> amountStdRangeMap) {
        this.amountStdRangeMap = amountStdRangeMap;
    }

    public List<Pair<Long, Long>> getAmountStdNoUseRangeList() {
        return amountStdNoUseRangeList;
    }

    public void setAmountStdNoUseRangeList(List<Pair<Long, Long>> amountStdNoUseRangeList) {
        this.amountStdNoUseRangeList = amountStdNoUseRangeList;
    }
}
