/*
 * A mutable holder of query parameters, with no logic besides merging its bill ids. Callers fill
 * only the fields a given read needs through the setters, and the reader takes them back through
 * the getters. The setters store the passed list, set, model and type as they are, so later
 * changes a caller makes to those collections show through the getters. collectBillIds joins the
 * single bill id and the bill-id list into one ordered set without duplicates, so a caller may set
 * either one or both.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * What to read of the adjustment persons (hcdm_adjapprperson) of bills: the bills, files or persons wanted, and for
 * a page of the detail grid its offset, size, order, permission condition, the bill's model and the person type.
 */
public class AdjApprPerQueryParam {

    /**
     * Kept apart from adjApprBillIds; collectBillIds puts this id ahead of the ids in that list.
     */
    private Long adjApprBillId;

    private List<Long> adjApprBillIds;

    /**
     * A Set, so each file id is held at most once; a null set is stored as given.
     */
    private Set<Long> adjFileIds;

    private List<Long> adjPersonIdList;

    /**
     * offSet and pageSize are primitive ints, so they read 0 until they are set; this class does
     * not check their range or how they relate.
     */
    private int offSet;

    private int pageSize;

    private String defaultOrderBy;

    /**
     * Stored as the text given; nothing in this class parses or checks it.
     */
    private String sqlPermQueryCondition;

    private IDataModel billModel;

    private DynamicObjectType apprPersonEntityType;

    public Long getAdjApprBillId() {
        return adjApprBillId;
    }

    public void setAdjApprBillId(Long adjApprBillId) {
        this.adjApprBillId = adjApprBillId;
    }

    public List<Long> getAdjApprBillIds() {
        return adjApprBillIds;
    }

    public void setAdjApprBillIds(List<Long> adjApprBillIds) {
        this.adjApprBillIds = adjApprBillIds;
    }

    public Set<Long> getAdjFileIds() {
        return adjFileIds;
    }

    public void setAdjFileIds(Set<Long> adjFileIds) {
        this.adjFileIds = adjFileIds;
    }

    public List<Long> getAdjPersonIdList() {
        return adjPersonIdList;
    }

    public void setAdjPersonIdList(List<Long> adjPersonIdList) {
        this.adjPersonIdList = adjPersonIdList;
    }

    public int getOffSet() {
        return offSet;
    }

    public void setOffSet(int offSet) {
        this.offSet = offSet;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getDefaultOrderBy() {
        return defaultOrderBy;
    }

    public void setDefaultOrderBy(String defaultOrderBy) {
        this.defaultOrderBy = defaultOrderBy;
    }

    public String getSqlPermQueryCondition() {
        return sqlPermQueryCondition;
    }

    public void setSqlPermQueryCondition(String sqlPermQueryCondition) {
        this.sqlPermQueryCondition = sqlPermQueryCondition;
    }

    public IDataModel getBillModel() {
        return billModel;
    }

    public void setBillModel(IDataModel billModel) {
        this.billModel = billModel;
    }

    public DynamicObjectType getApprPersonEntityType() {
        return apprPersonEntityType;
    }

    public void setApprPersonEntityType(DynamicObjectType apprPersonEntityType) {
        this.apprPersonEntityType = apprPersonEntityType;
    }

    /**
     * The bills asked for, from the single bill id and the list of bill ids; empty when none is given.
     */
    public Collection<Long> collectBillIds() {
        // The LinkedHashSet keeps the single id first and the list ids in list order, each only
        // once: id 7 with the list [3, 7, 5] gives [7, 3, 5].
        Set<Long> billIds = new java.util.LinkedHashSet<>();
        if (adjApprBillId != null) {
            billIds.add(adjApprBillId);
        }
        // A null list is skipped, but a null element inside the list would be added, because
        // LinkedHashSet accepts null.
        if (adjApprBillIds != null) {
            billIds.addAll(adjApprBillIds);
        }
        // A new set is built on every call, so a caller may change it without touching the fields.
        return billIds;
    }
}
