/*
 * Concrete validator whose constructor only forwards its arguments to the base class. Its validate
 * method and all three hooks return at once, so init, validate and validateTemplate run no checks
 * and write nothing to either logger.
 */
package kd.swc.hcdm.formplugin.imports.validate;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.swc.hcdm.business.imports.IImportDataLogger;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;

/**
 * 导入数据校验
 */
public class ImportDataValidator extends AbstractImportDataValidator {
    public ImportDataValidator(List<ImportRowEntity> importableRowInfos, String entityId, ImportLogger logger, IImportDataLogger iImportDataLogger) {
        super(importableRowInfos, entityId, logger, iImportDataLogger);
    }

    /**
     * 校验
     */
    @Override
    public void validate() {
        return;
    }

    /**
     * 初始化业务使用的变量-基础资料、数据字典等
     */
    @Override
    protected void initBusinessVar() {
        return;
    }

    /**
     * 校验金额
     */
    @Override
    protected void validateAmount() {
        // With this empty, validateTemplate finishes without adding any amount errors.
        return;
    }

    /**
     * 校验当前导入的数据不能重复
     */
    @Override
    protected void validateDataRepeat() {
        return;
    }
}
