/*
 * Builds the reply to a designer action. The success and fail methods wrap of, which fills
 * success, message and data. The code field stays null unless setCode is called.
 */
package kd.fi.pa.arrangement.result;

/**
 * @Description: result of one designer action, sent to the page as JSON
 */
public class ActionEventResult {

    private String code;
    private boolean success;
    private String message;
    private Object data;

    public static ActionEventResult success(Object data) {
        return of(true, null, data);
    }

    public static ActionEventResult fail(String message) {
        return of(false, message, null);
    }

    /**
     * Any Throwable given as data is stored as its String.valueOf text, so the JSON carries a
     * string instead of the exception object.
     */
    public static ActionEventResult of(boolean success, String message, Object data) {
        ActionEventResult result = new ActionEventResult();
        result.success = success;
        result.message = message;
        // an exception is reported by its text
        result.data = data instanceof Throwable ? String.valueOf(data) : data;
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
