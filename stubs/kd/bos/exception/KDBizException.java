// Platform stand-in: a business error shown to the user.
package kd.bos.exception;

/** A business exception: a plain message, or an error code with its cause. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message, null, new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
