// Outside module stand-in: the outcome of a call: success or not, its data and a message.
package kd.swc.hsbp.common.util;

/**
 * The outcome of a call: success or not, the data it gives and a message (why it failed).
 *
 * @param <T> the data
 */
public class BaseResult<T> {
    private final boolean success;
    private final T data;
    private final String msg;

    public BaseResult(boolean success, T data, String msg) {
        this.success = success;
        this.data = data;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
