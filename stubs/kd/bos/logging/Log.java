// Platform stand-in: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void debug(String msg, Object... args);

    boolean isInfoEnabled();
}
