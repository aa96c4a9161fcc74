// Platform stand-in: an operation of a form: its key (also its name), the entity it runs on (also the entity its
// permission is checked on) and the list rows it runs on; no permission item is configured in the stand-in.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate {
    private final String operateKey;
    private final String entityId;
    private final ListSelectedRowCollection listSelectedData;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey) {
        this(operateKey, null, new ListSelectedRowCollection());
    }

    public FormOperate(String operateKey, String entityId, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getPermissionEntityId() {
        return entityId;
    }

    public String getPermissionItemId() {
        return null;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
