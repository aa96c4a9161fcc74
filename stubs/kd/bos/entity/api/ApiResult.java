// Platform stand-in: the result of a service call: success, message and data.
package kd.bos.entity.api;

import java.io.Serializable;

/** Success flag, message and data of a call. */
public class ApiResult implements Serializable {
    private boolean success = true;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
