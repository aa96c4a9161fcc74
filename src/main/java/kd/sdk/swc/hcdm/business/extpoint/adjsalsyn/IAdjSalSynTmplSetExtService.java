package kd.sdk.swc.hcdm.business.extpoint.adjsalsyn;

import kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.event.AdjSalSynTmplSetEvent;

/**
 * Extension point of the salary data sync setting: lets a plugin narrow the business items offered by the business
 * item selection of a setting row.
 */
public interface IAdjSalSynTmplSetExtService {

    /**
     * Adds the filters of the business item selection to the event's filter list. Adds none by default.
     *
     * @param event the setting being edited and the row of the selection
     */
    default void getF7BizItemFilter(AdjSalSynTmplSetEvent event) {
    }
}
