// Platform stand-in: the base of batch import plugins: the entity imported, the fields an import may
// overwrite, and the batch of rows before it is saved.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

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
}
