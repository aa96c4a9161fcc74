// Outside module stand-in: where a validator runs in an import run.
package kd.hr.impt.common.enu;

/**
 * Where a validator runs in an import run; IGNORE leaves it out.
 */
public enum ValidatorOrderEnum {
    IGNORE
}
