// Platform stand-in: runs an entity's operation on stored records by id.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

/** Loads the records and hands them to the operation service. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityId, Object[] ids, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.load(entityId, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return new OperationServiceImpl().localInvokeOperation(operateKey, objects.toArray(new DynamicObject[0]), option);
    }
}
