package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;

/**
 * A request for the amounts of a salary standard table: the table and, optionally, the standard
 * items (hsbs_standarditem ids) to return; no items means all items of the table.
 */
public class StdTableDataQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key of this request's cells in the result of getStdTableData; when null, the table id as
     * text is used instead.
     */
    private String unionId;

    private Long stdTableId;

    /**
     * Null or empty returns every cell of the table.
     */
    private List<Long> itemIds;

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

    public List<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<Long> itemIds) {
        this.itemIds = itemIds;
    }
}
