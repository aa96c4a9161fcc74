// Outside module stand-in: the base of a validator of imported bills.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * The base of a validator of imported bills: it checks a batch of bills and writes row errors to the log.
 */
public abstract class AbstractValidateHandler {
    /** Where this validator runs; null keeps the default place. */
    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
