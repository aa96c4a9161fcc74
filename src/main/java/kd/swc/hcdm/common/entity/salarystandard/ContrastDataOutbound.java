package kd.swc.hcdm.common.entity.salarystandard;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.swc.hcdm.common.stdtab.ContrastDataEntity;

/**
 * Contrast data handed from the contrast setting grid to the salary standard page: the values of one
 * contrast property config.
 */
public class ContrastDataOutbound {

    private Long contrastPropConfId;

    /**
     * Starts as an empty list, but the setter accepts null too. contrastPropConfId is null until
     * set.
     */
    private List<ContrastDataEntity> dataList = new ArrayList<>(10);

    public Long getContrastPropConfId() {
        return contrastPropConfId;
    }

    public void setContrastPropConfId(Long contrastPropConfId) {
        this.contrastPropConfId = contrastPropConfId;
    }

    public List<ContrastDataEntity> getDataList() {
        return dataList;
    }

    public void setDataList(List<ContrastDataEntity> dataList) {
        this.dataList = dataList;
    }
}
