package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Verification codes of the confirmation login page. The image code and the SMS code of a login session are kept in
 * the application cache "hcdm_adjconfirm_verifycode" under "image_" or "sms_" followed by the global session id;
 * this helper removes them once they are used or the page closes.
 */
public class LoginVerifyCodeHelper {

    private static final String CACHE_NAME = "hcdm_adjconfirm_verifycode";

    private LoginVerifyCodeHelper() {
    }

    /**
     * Removes the SMS verification code of the current session.
     */
    public static void deleteVerifyCodeSms() {
        // The key must match the one the code was stored under: "sms_" plus the global session id.
        // A code stored under another session is not removed.
        getCache().remove("sms_" + RequestContext.getOrCreate().getGlobalSessionId());
    }

    /**
     * Removes the image verification code of the current session.
     */
    public static void deleteVerifyCodeImage() {
        getCache().remove("image_" + RequestContext.getOrCreate().getGlobalSessionId());
    }

    private static ISWCAppCache getCache() {
        // The cache is looked up by name on every call, so the helper holds no state of its own.
        return SWCAppCache.get(CACHE_NAME);
    }
}
