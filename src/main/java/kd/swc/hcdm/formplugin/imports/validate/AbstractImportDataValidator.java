/*
 * Abstract base for validating imported detail rows. The constructor stores the rows, the entity
 * ID and two loggers in public fields that subclasses read. init runs the initBusinessVar hook so
 * a subclass can prepare its lookups, and validateTemplate runs validateAmount before
 * validateDataRepeat. Subclasses supply validate and the three hooks.
 */
package kd.swc.hcdm.formplugin.imports.validate;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.imports.IImportDataLogger;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;

/**
 * 导入数据校验（抽象类）
 */
public abstract class AbstractImportDataValidator {
    private static final Log log = LogFactory.getLog(AbstractImportDataValidator.class);
    /**
     * 当前模板可导入明细数据信息
     */
    public List<ImportRowEntity> importableRowInfos;
    /**
     * 实体ID
     */
    public String entityId;
    /**
     * 导入框架错误提示信息收集对象
     */
    public ImportLogger logger;
    /**
     * 异常导入信息收集对象
     */
    public IImportDataLogger iImportDataLogger;

    /**
     * Keeps references exactly as passed, with no copying or null checks, so changes the caller
     * makes to the row list later are seen by the validator.
     */
    public AbstractImportDataValidator(List<ImportRowEntity> importableRowInfos, String entityId, ImportLogger logger, IImportDataLogger iImportDataLogger) {
        this.importableRowInfos = importableRowInfos;
        this.entityId = entityId;
        this.logger = logger;
        this.iImportDataLogger = iImportDataLogger;
    }

    /**
     * 初始化
     */
    public void init() {
        // Only delegates to initBusinessVar, so any setup that a subclass's checks depend on
        // belongs in that hook.
        initBusinessVar();
    }

    /**
     * 校验
     */
    public abstract void validate();

    /**
     * 模板级别的验证：先校验金额，再校验明细数据是否重复
     */
    public void validateTemplate() {
        // 验证导入的金额，具体内容由实现方法决定
        validateAmount();
        // 验证当前的明细数据是否重复，具体内容由实现方法决定
        validateDataRepeat();
    }

    /**
     * 初始化业务使用的变量-基础资料、数据字典等
     */
    protected abstract void initBusinessVar();

    /**
     * 校验金额
     */
    protected abstract void validateAmount();

    /**
     * 校验当前导入的数据不能重复
     */
    protected abstract void validateDataRepeat();
}
