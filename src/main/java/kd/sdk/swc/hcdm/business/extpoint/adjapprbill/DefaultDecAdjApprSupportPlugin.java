package kd.sdk.swc.hcdm.business.extpoint.adjapprbill;

/**
 * The behaviour of the adjustment approval bill's extension point when no extension is installed: nothing is changed.
 */
public class DefaultDecAdjApprSupportPlugin implements IDecAdjApprExtPlugin {
}
