// Platform stand-in: runs an entity's operation on records of the store (save, submit, audit, delete).
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Save, submit, audit and the history saves store the records as the runner does, delete removes them; others change nothing. */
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
            result.getSuccessPkIds().add(host.FormHost.persists(operateKey) ? host.FormHost.persist(obj, operateKey) : obj.getPkValue());
        }
        result.setBillCount(objects.length);
        return result;
    }
}
