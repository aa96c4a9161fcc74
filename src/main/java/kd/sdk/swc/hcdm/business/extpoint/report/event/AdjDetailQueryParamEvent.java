package kd.sdk.swc.hcdm.business.extpoint.report.event;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * Event of the detail report's filter extension point: the report's query parameter, whose filter holds the values
 * the user chose, and the list of filters the report query applies, to which plugins add.
 */
public class AdjDetailQueryParamEvent {

    private final ReportQueryParam queryParam;

    private final List<QFilter> filters;

    /**
     * Keeps the caller's list itself, not a copy, so filters added by plugins reach the report
     * query.
     */
    public AdjDetailQueryParamEvent(ReportQueryParam queryParam, List<QFilter> filters) {
        this.queryParam = queryParam;
        this.filters = filters;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * Add to this list; there is no setter to replace it.
     */
    public List<QFilter> getFilters() {
        return filters;
    }
}
