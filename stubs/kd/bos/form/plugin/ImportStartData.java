// Platform stand-in: the start data of an import form, read from its show parameter ("BillFormId", "ListName",
// "Type"): the list imported, the import type, the key fields it may match on and the controls to lock.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;

public class ImportStartData {
    private final CustomParamData customParamData;
    private final ImportStartTypeEnum importTypeEnum;
    private final List<ComboItem> keyfieldItems = new ArrayList<>();
    private final List<String> lockKeys = new ArrayList<>();
    private ImportStartFieldControlEnum fieldControl;
    private String keyfieldsFromBillParam;

    private ImportStartData(CustomParamData customParamData, ImportStartTypeEnum importTypeEnum) {
        this.customParamData = customParamData;
        this.importTypeEnum = importTypeEnum;
    }

    /** Reads the start data of the plugin's form and hands it to the consumer. */
    public static void getInstance(AbstractFormPlugin plugin, Consumer<ImportStartData> consumer) {
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        String billFormId = parameter.getCustomParam("BillFormId");
        String listName = parameter.getCustomParam("ListName");
        ImportStartTypeEnum type = ImportStartTypeEnum.OVERRIDE.getType().equals(parameter.getCustomParam("Type"))
            ? ImportStartTypeEnum.OVERRIDE : ImportStartTypeEnum.NEW;
        ImportStartData data = new ImportStartData(new CustomParamData(billFormId, listName == null ? billFormId : listName), type);
        if (billFormId != null) {
            for (IDataEntityProperty field : Metadata.type(billFormId).getFields().values()) {
                data.keyfieldItems.add(new ComboItem(new LocaleString(field.getName()), field.getName()));
            }
        }
        consumer.accept(data);
    }

    public CustomParamData getCustomParamData() {
        return customParamData;
    }

    public ImportStartTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public List<ComboItem> getKeyfieldItems() {
        return keyfieldItems;
    }

    public List<String> getLockKeys() {
        return lockKeys;
    }

    /** Whether a business plugin has set the key fields already (never in the stand-in). */
    public boolean isBusiPluginSetField() {
        return false;
    }

    public ImportStartFieldControlEnum getFieldControl() {
        return fieldControl;
    }

    public void setFieldControl(ImportStartFieldControlEnum fieldControl) {
        this.fieldControl = fieldControl;
    }

    public String getKeyfieldsFromBillParam() {
        return keyfieldsFromBillParam;
    }

    public void setKeyfieldsFromBillParam(String keyfieldsFromBillParam) {
        this.keyfieldsFromBillParam = keyfieldsFromBillParam;
    }

    /** The list an import is started from: its bill form and name. */
    public static class CustomParamData {
        private final String billFormId;
        private final String listName;

        public CustomParamData(String billFormId, String listName) {
            this.billFormId = billFormId;
            this.listName = listName;
        }

        public String getBillFormId() {
            return billFormId;
        }

        public String getListName() {
            return listName;
        }
    }

    /** Kinds of import: add new records, or overwrite the records matched by the key fields. */
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** Where the key fields of an import come from. */
    public enum ImportStartFieldControlEnum {
        FORM_BILLPARAM
    }
}
