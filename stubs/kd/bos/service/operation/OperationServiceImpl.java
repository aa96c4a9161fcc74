// Platform stand-in: runs an entity's operation on records of the store (save, submit, audit, delete).
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Save, submit and audit store the records with their status, delete removes them; other operations change nothing. */
public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objects.length > 0 && !host.FormHost.operationPlugins(objects[0].getDataEntityType().getName(), operateKey, objects, option, result)) {
            return result;
        }
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            if ("delete".equals(operateKey)) {
                Store.delete(entity, obj.getPkValue());
                result.getSuccessPkIds().add(obj.getPkValue());
                continue;
            }
            String status = statusOf(operateKey);
            if (status == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
                continue;
            }
            for (String field : new String[] {"status", "billstatus"}) {
                if (obj.getDataEntityType().getProperty(field) != null && (!operateKey.startsWith("save") || obj.get(field) == null)) {
                    obj.set(field, status);
                }
            }
            result.getSuccessPkIds().add(Store.save(obj));
        }
        result.setBillCount(objects.length);
        return result;
    }

    /** The status an operation gives a record, or null for one that stores nothing. */
    private static String statusOf(String operateKey) {
        switch (operateKey) {
            case "save":
            case "savedraft":
                return "A";
            case "submit":
                return "B";
            case "audit":
                return "C";
            default:
                return null;
        }
    }
}
