// Outside module stand-in: the validators of an import run that a plugin may replace.
package kd.hr.impt.common.enu;

/**
 * The validators of an import run that a plugin may replace: its own custom validator and the data-rule permission
 * check.
 */
public enum ValidatorEnum {
    CUSTOM_VALIDATOR,
    DATA_RULE_PERM_VALIDATOR
}
