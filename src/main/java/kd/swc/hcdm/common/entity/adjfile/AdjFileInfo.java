package kd.swc.hcdm.common.entity.adjfile;

import java.util.Date;

import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;

/**
 * The values of an adjustment file that its save checks look at: the file, its business object, the assignment,
 * organisation, country and salary scheme, the effective period, and the part of the file being saved.
 */
public class AdjFileInfo {

    /**
     * Ids are primitives: an unset id reads 0, not null, and a new file keeps 0 until saved.
     */
    private long id;
    private long boId;
    private long depempId;
    private long orgId;
    private long countryId;
    private long stdscmId;
    private Date bsed;
    private Date bsled;
    /**
     * Null until set. Neither constructor sets it, nor boId.
     */
    private SalaryAdjFilePartEnum adjFilePart;

    public AdjFileInfo() {
    }

    /**
     * A new file (id 0 while unsaved) of an assignment in an organisation, country and salary scheme, effective over
     * a period.
     */
    public AdjFileInfo(long depempId, long orgId, long countryId, long id, long stdscmId, Date bsed, Date bsled) {
        // Mind the order: id is the fourth argument, after depempId, orgId and countryId, not the
        // first.
        this.depempId = depempId;
        this.orgId = orgId;
        this.countryId = countryId;
        this.id = id;
        this.stdscmId = stdscmId;
        this.bsed = bsed;
        this.bsled = bsled;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }

    public long getDepempId() {
        return depempId;
    }

    public void setDepempId(long depempId) {
        this.depempId = depempId;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * orgId, countryId and stdscmId have no setters. Only the full constructor sets them, and
     * after the empty one they stay 0.
     */
    public long getCountryId() {
        return countryId;
    }

    public long getStdscmId() {
        return stdscmId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public SalaryAdjFilePartEnum getAdjFilePart() {
        return adjFilePart;
    }

    public void setAdjFilePart(SalaryAdjFilePartEnum adjFilePart) {
        this.adjFilePart = adjFilePart;
    }
}
