// Platform stand-in: loggers; errors and warnings go to stderr, the rest is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void warn(String msg, Object... args) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Object... args) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }

            @Override
            public void error(String msg, Throwable e) {
                System.err.println("ERROR " + name + ": " + msg + " " + e);
                if (Boolean.getBoolean("host.trace") && e != null) {
                    // -Dhost.trace=true: the stack of a logged error, to find where it came from
                    e.printStackTrace();
                }
            }

            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
