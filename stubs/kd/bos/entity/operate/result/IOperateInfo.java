// Platform stand-in: one message of an operation's result.
package kd.bos.entity.operate.result;

/** A message about one record of an operation. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();
}
