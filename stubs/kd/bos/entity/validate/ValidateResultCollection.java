// Platform stand-in: the validation messages of an operation.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;

/** Validation messages; success while none is an error. */
public class ValidateResultCollection implements Serializable {
    private final List<OperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return infos.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
    }

    /** The indexes of the data objects that have an error. */
    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> indexes = new HashSet<>();
        for (OperateInfo info : infos) {
            if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                indexes.add(info.getDataEntityIndex());
            }
        }
        return indexes;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return new ArrayList<>(infos);
    }
}
