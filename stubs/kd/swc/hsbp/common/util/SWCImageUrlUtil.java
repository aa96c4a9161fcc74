// Outside module stand-in: the full address of an image kept by the server.
package kd.swc.hsbp.common.util;

import kd.bos.url.UrlService;

/**
 * The full address of an image: an address with a scheme stays as it is; a path is put under the server's
 * address.
 */
public class SWCImageUrlUtil {
    public static String getImageFullUrl(String url) {
        if (url == null || url.isEmpty() || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return url;
        }
        return UrlService.getDomainContextUrl() + (url.startsWith("/") ? url : "/" + url);
    }
}
