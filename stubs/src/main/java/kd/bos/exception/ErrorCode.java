// Stand-in for the host platform's ErrorCode: a code and a message pattern.
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    String format(Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
