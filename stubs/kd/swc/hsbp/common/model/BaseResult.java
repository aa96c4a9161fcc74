// Outside module stand-in: the outcome of a call: success or not, its data and a message.
package kd.swc.hsbp.common.model;

/**
 * The outcome of a call: success or not, the data it gives and a message (why it failed). The same as
 * {@link kd.swc.hsbp.common.util.BaseResult}, under the name some callers import.
 *
 * @param <T> the data
 */
public class BaseResult<T> extends kd.swc.hsbp.common.util.BaseResult<T> {

    public BaseResult(boolean success, T data, String msg) {
        super(success, data, msg);
    }
}
