package kd.sdk.swc.hcdm.business.extpoint.report;

import kd.sdk.swc.hcdm.business.extpoint.report.event.AdjDetailQueryParamEvent;

/**
 * Extension point of the salary adjustment detail report: lets a plugin add query filters built from the report's
 * own filter fields.
 */
public interface IAdjDetailRptExtService {

    /**
     * Adds filters to the event's filter list. Adds none by default.
     *
     * @param args the report query parameter and the filter list
     */
    default void addExtFilter(AdjDetailQueryParamEvent args) {
    }
}
