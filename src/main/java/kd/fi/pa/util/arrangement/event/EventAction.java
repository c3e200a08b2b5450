package kd.fi.pa.util.arrangement.event;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * @Description: a designer action: its param is checked first, then the action runs on the view
 */
public abstract class EventAction<P extends EventParam> {

    private final TaskNodeActionEnum eventEnum;

    protected EventAction(TaskNodeActionEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    public TaskNodeActionEnum getEventEnum() {
        return eventEnum;
    }

    /**
     * @param view IFormView
     * @param param action param
     * @return the check's failure, or the action's result
     */
    public ActionEventResult doEvent(IFormView view, P param) {
        ActionEventResult checkResult = checkParam(param);
        if (checkResult != null && !checkResult.isSuccess()) {
            return checkResult;
        }
        return execute(view, param);
    }

    /**
     * @return null when the param passes
     */
    ActionEventResult checkParam(P param) {
        return null;
    }

    abstract ActionEventResult execute(IFormView view, P param);
}
