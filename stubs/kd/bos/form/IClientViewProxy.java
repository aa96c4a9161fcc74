// Platform stand-in: methods invoked on the client's controls (cell locks and the like).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
