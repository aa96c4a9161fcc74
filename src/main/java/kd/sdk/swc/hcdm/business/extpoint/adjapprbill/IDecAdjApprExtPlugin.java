package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportValidateEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.ImportWriteEntryEvent;

/**
 * Extension point of the adjustment approval bill's detail: after persons are chosen, which detail columns the
 * extension fills itself, and the import of detail rows (checking and writing). Every method does nothing unless an
 * extension overrides it.
 */
public interface IDecAdjApprExtPlugin {

    /**
     * After persons were chosen and before they are saved; the extension may fill their detail rows.
     */
    default void onAfterF7PersonSelect(AfterF7PersonSelectEvent event) {
    }

    /**
     * The extension names the detail columns whose changes the bill is not to follow up.
     */
    default void disablePropertyChange(DecAdjPropertyChangeEvent event) {
    }

    /**
     * While imported rows are checked; the extension may add row errors.
     */
    default void onImportValidate(ImportValidateEvent event) {
    }

    /**
     * Before imported rows are written; the extension may change the adjustment persons.
     */
    default void onImportWriteEntry(ImportWriteEntryEvent event) {
    }
}
