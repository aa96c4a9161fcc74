// Outside module stand-in: the base of batch import plugins of versioned base data: rows come in batches and are saved.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The base of batch import plugins of versioned base data: rows come in batches to beforeSave, then save stores
 * them as records of the imported entity. The import's options are in the context; the imported entity's type is
 * known once the form id is set.
 */
public class HisBatchImportPlugin extends BatchImportPlugin {
    /** The context of the running import. */
    protected HisImportContext ctx = new HisImportContext();
    /** The type of the imported entity. */
    protected MainEntityType mainEntityType;

    @Override
    public void setBillFormId(String billFormId) {
        super.setBillFormId(billFormId);
        this.mainEntityType = billFormId != null && Metadata.hasEntity(billFormId) ? buildMainEntityType(null) : null;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The type of an entity; null names the imported one. */
    protected MainEntityType buildMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber == null ? getBillFormId() : entityNumber);
    }

    /**
     * Stores each row without logged errors as a new record: its fields by name, base data given as an object with
     * its "id" or "number".
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = mainEntityType == null ? buildMainEntityType(null) : mainEntityType;
        int saved = 0;
        for (ImportBillData row : rowdatas) {
            if (row.isEmpty() || logger.getLogCache().containsKey(row.getStartIndex())) {
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                IDataEntityProperty property = type.getProperty(value.getKey());
                if (property instanceof BasedataProp && value.getValue() instanceof JSONObject) {
                    obj.set(value.getKey(), reference((BasedataProp) property, (JSONObject) value.getValue()));
                } else if (property != null) {
                    obj.set(value.getKey(), value.getValue());
                }
            }
            Store.save(obj);
            saved++;
        }
        return ApiResult.success(saved);
    }

    private static Object reference(BasedataProp property, JSONObject value) {
        if (value.get("id") != null) {
            return value.get("id");
        }
        DynamicObject found = QueryServiceHelper.queryOne(property.getBaseEntityId(), "id",
            new QFilter[] {new QFilter("number", "=", value.getString("number"))});
        return found == null ? null : found.get("id");
    }
}
