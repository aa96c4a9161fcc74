package kd.swc.hcdm.business.candidatesetsalaryappl;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;

/**
 * The module's own plugin of the application's field-map extension point: the standard bill shows no extra person
 * fields, so it adds none; extensions registered for the point add theirs after it.
 */
public class HcdmCandidateSetSalApplFieldMapExtPluginImpl implements IHcdmCandidateSetSalApplExtPlugin {

    @Override
    public Map<String, String> addFields() {
        // A new map on each call, so a caller may add entries without changing what later calls
        // return.
        return new HashMap<>(0);
    }
}
