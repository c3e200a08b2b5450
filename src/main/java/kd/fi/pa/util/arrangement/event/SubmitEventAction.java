/*
 * Runs the designer page's submit operation as the SUBMIT action and reports the page's pk on
 * success.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * @Description: submit the designer page through its "submit" operation
 */
public class SubmitEventAction extends EventAction<EventParam> {

    public SubmitEventAction() {
        super(TaskNodeActionEnum.SUBMIT);
    }

    @Override
    ActionEventResult execute(IFormView view, EventParam param) {
        OperationResult result = view.invokeOperation("submit");
        // A null result is reported as a cancelled submit. A failed result passes its own text as
        // the message. Only on success is the pk read from the page's data entity.
        if (result == null || !result.isSuccess()) {
            return ActionEventResult.fail(result == null ? "[SubmitEventAction#execute] submit is cancelled..." : result.toString());
        }
        return ActionEventResult.success(view.getModel().getDataEntity().getPkValue());
    }
}
