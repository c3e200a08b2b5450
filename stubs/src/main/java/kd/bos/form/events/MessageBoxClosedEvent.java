// Stand-in for the host platform's MessageBoxClosedEvent: the answer to a confirm.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public int getResultValue() {
        return result.ordinal();
    }

    private String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        this(source, callBackId, result);
        this.customVaule = customVaule;
    }

    /** The custom value the confirm was shown with (the host's own spelling). */
    public String getCustomVaule() {
        return customVaule;
    }
}
