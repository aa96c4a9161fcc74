package kd.swc.hcdm.business.adjapplication.interfaces.dto;

import java.io.Serializable;

/**
 * A verification code of the confirmation login: an image code (with the url of its picture) or an SMS code, and
 * the time, in milliseconds, from which it is valid.
 */
public class VerifyCodeDto implements Serializable {

    private static final long serialVersionUID = -6431918735062915477L;

    /**
     * Four characters for an image code; six digits for an SMS code.
     */
    private String code;

    /**
     * For an image code, a data URL that holds the picture itself; not set for SMS codes.
     */
    private String url;

    /**
     * Set to the moment the code was made.
     */
    private long codeValidTime;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCodeValidTime() {
        return codeValidTime;
    }

    public void setCodeValidTime(long codeValidTime) {
        this.codeValidTime = codeValidTime;
    }
}
