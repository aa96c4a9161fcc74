package kd.swc.hcdm.common.entity.report;

import java.io.Serializable;

/**
 * The query conditions of an adjustment report as the user entered them, as text: display scheme, organisation,
 * start and end date, and salary structure; checked before the report runs.
 */
public class AdjFileReportEntity implements Serializable {

    private static final long serialVersionUID = 2093418617304471652L;

    /**
     * Immutable once built. The dates stay unparsed text, so their format can only be checked when
     * the conditions are checked.
     */
    private final String scheme;
    private final String org;
    private final String startDate;
    private final String endDate;
    private final String salayStructure;

    /**
     * The constructor takes null or empty values without checking them.
     */
    public AdjFileReportEntity(String scheme, String org, String startDate, String endDate, String salayStructure) {
        this.scheme = scheme;
        this.org = org;
        this.startDate = startDate;
        this.endDate = endDate;
        this.salayStructure = salayStructure;
    }

    public String getScheme() {
        return scheme;
    }

    public String getOrg() {
        return org;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSalayStructure() {
        return salayStructure;
    }
}
