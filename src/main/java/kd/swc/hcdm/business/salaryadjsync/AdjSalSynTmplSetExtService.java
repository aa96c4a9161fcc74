package kd.swc.hcdm.business.salaryadjsync;

import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.IAdjSalSynTmplSetExtService;
import kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.event.AdjSalSynTmplSetEvent;

/**
 * The module's own business item filter of the sync setting: only enabled, audited business items may be chosen.
 * A registered extension replaces it.
 */
public class AdjSalSynTmplSetExtService implements IAdjSalSynTmplSetExtService {

    @Override
    public void getF7BizItemFilter(AdjSalSynTmplSetEvent event) {
        // The conditions are added to the event's list, so filters already placed there stay in
        // force.
        event.getqFilters().add(new QFilter("enable", "=", "1"));
        event.getqFilters().add(new QFilter("status", "=", "C"));
    }
}
