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
                System.err.println("WARN " + name + ": " + format(msg, args));
            }

            @Override
            public void error(String msg, Object... args) {
                System.err.println("ERROR " + name + ": " + format(msg, args));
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

    /** The message with its "{}" placeholders filled by the arguments in turn; a Throwable left over is appended. */
    private static String format(String msg, Object[] args) {
        if (msg == null || args == null) {
            return msg;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at = msg.indexOf("{}"); at >= 0 && used < args.length; at = msg.indexOf("{}", from)) {
            text.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(msg.substring(from));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            text.append(' ').append(args[args.length - 1]);
        }
        return text.toString();
    }
}
