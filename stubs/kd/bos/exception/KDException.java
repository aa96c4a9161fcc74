// Platform stand-in: the platform's unchecked exception, with an error code.
package kd.bos.exception;

import java.text.MessageFormat;

/** A runtime exception carrying an ErrorCode; its message is the code's message filled with the arguments. */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        return message != null && args != null && args.length > 0 ? MessageFormat.format(message, args) : message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
