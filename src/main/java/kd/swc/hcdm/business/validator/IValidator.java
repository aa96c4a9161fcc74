package kd.swc.hcdm.business.validator;

import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;

/**
 * One check of a validator tree: it looks at the data of the context and returns its result (a
 * result with no error messages is a pass).
 *
 * @param <T> the kind of data checked
 */
@FunctionalInterface
public interface IValidator<T> {

    /**
     * Returning null records no result, and the checks under this one still run.
     */
    ValidateResult validate(ValidateContext<T> context);
}
