package kd.sdk.swc.hcdm.business.extpoint.candsetsalapply;

import java.util.Collections;
import java.util.Map;

/**
 * Extension point of the single candidate salary setting application: lets a plugin show more person information on
 * the bill, by naming bill fields and the person entry (candsetsalperson) fields they show.
 */
public interface IHcdmCandidateSetSalApplExtPlugin {

    /**
     * Extra fields to show: bill field key to the person entry field key it shows. None by default.
     */
    default Map<String, String> addFields() {
        // An immutable empty map: putting into it throws UnsupportedOperationException. Overriding
        // methods return a map of their own.
        return Collections.emptyMap();
    }
}
