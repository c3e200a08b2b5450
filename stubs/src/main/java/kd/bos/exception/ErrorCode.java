// Stand-in for the host platform's ErrorCode: a code and a message pattern.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    /** The code is the host's key for the error; the stand-in shows the message alone, so it is not kept. */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    String format(Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
