// Platform stand-in: the base of batch import plugins: the fields an import may overwrite, the batch before it is saved, and the save.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BatchImportPlugin {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The fields an import may overwrite: the imported entity's fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty field : Metadata.type(billFormId).getFields().values()) {
            items.add(new ComboItem(new LocaleString(field.getName()), field.getName()));
        }
        return items;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Stores each row without logged errors as a new record of the imported entity: its fields by name, typed by
     * their kind; base data given as an object with its "id" or "number" (a row naming a number that no record has
     * is refused and logged).
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = Metadata.type(billFormId);
        int saved = 0;
        for (ImportBillData row : rowdatas) {
            if (row.isEmpty() || logger.getLogCache().containsKey(row.getStartIndex())) {
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            boolean refused = false;
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                IDataEntityProperty property = type.getProperty(value.getKey());
                if (property instanceof BasedataProp && value.getValue() instanceof JSONObject) {
                    JSONObject ref = (JSONObject) value.getValue();
                    DynamicObject found = ref.get("id") != null ? null : QueryServiceHelper.queryOne(
                        ((BasedataProp) property).getBaseEntityId(), "id", new QFilter[] {new QFilter("number", "=", ref.getString("number"))});
                    Object id = ref.get("id") != null ? ref.get("id") : found == null ? null : found.get("id");
                    if (id == null && ref.getString("number") != null && !ref.getString("number").trim().isEmpty()) {
                        logger.log(row.getStartIndex(), value.getKey() + "：" + ref.getString("number") + " 不存在。").fail();
                        refused = true;
                    }
                    obj.set(value.getKey(), AbstractFormDataModel.convert(property, id, obj));
                } else if (property != null) {
                    obj.set(value.getKey(), AbstractFormDataModel.convert(property, value.getValue(), obj));
                }
            }
            if (refused) {
                continue;
            }
            Store.save(obj);
            saved++;
        }
        return ApiResult.success(saved);
    }
}
