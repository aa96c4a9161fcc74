package kd.sdk.swc.hcdm.business.extpoint.salarystd;

import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEvent;

/**
 * Extension point of the contrast properties of salary standards: lets an extension restrict the
 * base data offered or accepted for a contrast property.
 */
public interface IHcdmContrastPropExtPlugin {

    /**
     * Called when the selectable values of contrast properties are needed (selection list, template
     * download, import check). The extension adds filters per contrast property config id to
     * {@link OnGetCustomerQFilterEvent#getCustomerQFilter()}.
     */
    default void onGetCustomerQFilter(OnGetCustomerQFilterEvent event) {
    }
}
