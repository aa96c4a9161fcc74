// Outside module stand-in: the event before an import run sets up its validators.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * The event before an import run sets up its validators: a plugin replaces validators by kind; the run's custom
 * parameters are shared by every step.
 */
public class BeforeInitValidatorEventArgs {
    private final ConcurrentHashMap<String, Object> customParams;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setValidator(ValidatorEnum kind, AbstractValidateHandler validator) {
        validators.put(kind, validator);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
