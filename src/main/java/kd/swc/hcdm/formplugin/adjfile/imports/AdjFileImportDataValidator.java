/*
 * Validates imported adjustment-file rows. validate runs the parent's template check, then
 * validateEmpgroup compares each row's employee group with the enabled groups returned by
 * SalaryAdjFileServiceHelper. The row list, entityId, logger and iImportDataLogger reach the
 * parent ImportDataValidator through the constructor and are read from there. A row whose group id
 * is not enabled is reported through iImportDataLogger with a basedata no-match message.
 */
package kd.swc.hcdm.formplugin.adjfile.imports;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hcdm.business.imports.IImportDataLogger;
import kd.swc.hcdm.business.imports.ImportDataConvertToDyObjHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.entity.adjfile.ImportRowEntity;
import kd.swc.hcdm.formplugin.imports.validate.ImportDataValidator;

/**
 * 导入的表单数据校验规则（导入变动单）
 */
public class AdjFileImportDataValidator extends ImportDataValidator {

    private static final Log log = LogFactory.getLog(AdjFileImportDataValidator.class);

    public AdjFileImportDataValidator(List<ImportRowEntity> importableRowInfos, String entityId,
                                      ImportLogger logger, IImportDataLogger iImportDataLogger) {
        super(importableRowInfos, entityId, logger, iImportDataLogger);
    }

    @Override
    public void validate() {
        // Only the parent's template check is called here, not its full validate, followed by the
        // employee-group check.
        super.validateTemplate();
        // 校验员工组
        validateEmpgroup();
    }

    // 校验导入数据员工组是否在启用的员工组内
    private void validateEmpgroup() {
        // 在启用的员工组内
        List<Long> ids = SalaryAdjFileServiceHelper.queryEmpGroup();
        // An empty result is only logged; the loop below still runs against it.
        if (CollectionUtils.isEmpty(ids)) {
            // 查询不到启用的员工组
            log.error("getEmpgroupByhcdm is null");
        }
        int rowIndex;
        JSONObject importJsonData;
        DynamicObject dataEntity;
        DynamicObjectType dataDyObjType;
        // Each row's entity object is looked up by entityId, and the id of its empgroup reference
        // is tested against the enabled ids by Long equality.
        for (ImportRowEntity rowInfo : importableRowInfos) {
            rowIndex = rowInfo.getRowIndex();
            importJsonData = rowInfo.getData();
            dataEntity = rowInfo.getEntityDyobj(entityId);
            dataDyObjType = dataEntity.getDynamicObjectType();
            // 员工组不在启用的员工组里
            DynamicObject empGroupDyObj = dataEntity.getDynamicObject("empgroup");
            Long empGroupId = empGroupDyObj.getLong("id");
            log.error("empGroupId is：{}", empGroupId);
            if (!ids.contains(empGroupId)) {
                // 源数据
                DynamicProperty prop = dataDyObjType.getProperty("empgroup");
                JSONObject empGroupDataJson = importJsonData.getJSONObject("empgroup");
                // 导入的字段
                String importPropKey = empGroupDataJson.getString("importprop");
                // 导入员工组数据不在启用的员工组内
                iImportDataLogger.logger(dataEntity, rowIndex,
                    ImportDataConvertToDyObjHelper.getBasedNoMatchMsg(prop, importPropKey), logger);
            }
        }

    }

}
