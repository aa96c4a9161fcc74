// Platform stand-in: a message about one record of an operation, with its level.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/** Message, record id and index, title and level. */
public class OperateInfo implements IOperateInfo, Serializable {
    private final String title;
    private final String message;
    private final ErrorLevel level;
    private final Object pkValue;
    private final int dataEntityIndex;

    public OperateInfo(String title, String message, ErrorLevel level, Object pkValue, int dataEntityIndex) {
        this.title = title;
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    /** The index of the record among those the operation was given. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
