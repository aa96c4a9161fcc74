// Outside module stand-in: a field of a report that may show as a column or a filter.
package kd.swc.hsbp.business.report;

/**
 * A field of a report that may show as a column or a filter: its query field, its name and the name it shows
 * under "more filters".
 */
public class RptShowNodeVo {
    private final String queryField;
    private final String name;
    private final String moreFilterName;

    public RptShowNodeVo(String queryField, String name, String moreFilterName) {
        this.queryField = queryField;
        this.name = name;
        this.moreFilterName = moreFilterName;
    }

    public String getQueryField() {
        return queryField;
    }

    public String getName() {
        return name;
    }

    public String getMoreFilterName() {
        return moreFilterName;
    }
}
