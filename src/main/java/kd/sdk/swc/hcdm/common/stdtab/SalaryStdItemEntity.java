package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One item of a salary standard (a row of the entry salarystditem). For a standard item the identity
 * is the id of the standard item base data (hsbs_standarditem); the summary item has identity -1. The
 * flags say whether the item's cells have ranks and a salary count (1) or not (0).
 */
public class SalaryStdItemEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long standardId;

    /**
     * The key that ties amount cells (SalaryStdDataEntity.itemIdentity) and the display text of
     * buildStdDataStrs to this item.
     */
    private Long itemIdentity;

    private String itemName;

    private String itemNumber;

    private SalaryItemLabelEnum itemLabel;

    private int itemIndex;

    /**
     * Both flags default to 0 when never set, so a new item counts as using neither ranks nor a
     * salary count.
     */
    private int itemIsUseSalaryRank;

    private int itemIsUseSalaryCount;

    private String areaType;

    /**
     * Null until buildStdDataStrs gives the item a text.
     */
    private String stdDataStr;

    public SalaryStdItemEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    public Long getItemIdentity() {
        return itemIdentity;
    }

    public void setItemIdentity(Long itemIdentity) {
        this.itemIdentity = itemIdentity;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public SalaryItemLabelEnum getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(SalaryItemLabelEnum itemLabel) {
        this.itemLabel = itemLabel;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public int getItemIsUseSalaryRank() {
        return itemIsUseSalaryRank;
    }

    public void setItemIsUseSalaryRank(int itemIsUseSalaryRank) {
        this.itemIsUseSalaryRank = itemIsUseSalaryRank;
    }

    public int getItemIsUseSalaryCount() {
        return itemIsUseSalaryCount;
    }

    public void setItemIsUseSalaryCount(int itemIsUseSalaryCount) {
        this.itemIsUseSalaryCount = itemIsUseSalaryCount;
    }

    /**
     * Area type of the standard item base data: "1" for an item valid in every country.
     */
    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    /**
     * The item's amounts as display text, in grade and rank order (built after a calculation).
     */
    public String getStdDataStr() {
        return stdDataStr;
    }

    public void setStdDataStr(String stdDataStr) {
        this.stdDataStr = stdDataStr;
    }
}
