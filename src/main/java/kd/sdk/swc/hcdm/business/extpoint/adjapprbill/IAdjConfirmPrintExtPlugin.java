package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AdjConfirmPrintEvent;

/**
 * Extension point of the salary adjustment confirmation print: lets a plugin add or change the values of the print
 * rows, per confirmation person, before the template is filled.
 */
public interface IAdjConfirmPrintExtPlugin {

    /**
     * Puts the extra row values into the event's data row map (confirmation person id to field key and value). Does
     * nothing by default.
     *
     * @param event the print event with the query parameters
     */
    default void modifyDataRowValue(AdjConfirmPrintEvent event) {
    }
}
