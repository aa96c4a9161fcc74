package kd.swc.hcdm.business.validator.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The data a validator tree checks and the results its checks gave, in the order they ran.
 *
 * @param <T> the kind of data checked
 */
public class ValidateContext<T> {

    private final T data;

    /**
     * getResults returns this list itself, so results added later are visible to callers, and
     * callers can change the list.
     */
    private final List<ValidateResult> results = new ArrayList<>(10);

    public ValidateContext(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public List<ValidateResult> getResults() {
        return results;
    }

    public void addResult(ValidateResult result) {
        results.add(result);
    }
}
