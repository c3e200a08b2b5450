/*
 * Runs a batch of node action events against a form view and hands the collected results to a
 * custom control. The JSON event data is grouped by action through ViewNodeActionEventHelper, and
 * each action then runs once for every param in its group. Each non-null result is tagged with its
 * action code, and the whole list is written to the control named by designerNumber. On any
 * failure the stack trace is logged and a KDBizException is rethrown, and no data is sent to the
 * control.
 */
package kd.fi.pa.util.arrangement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description: process instance
 */
public class ProcessInstance {

    private static final Log logger = LogFactory.getLog(ProcessInstance.class);

    private final IFormView view;
    private final String designerNumber;

    /**
     *
     * @param view form view
     * @param designerNumber designer number
     */
    private ProcessInstance(IFormView view, String designerNumber) {
        this.view = view;
        this.designerNumber = designerNumber;
    }

    /**
     * @param view form view
     * @param designerNumber designer number
     * @return ProcessInstance
     */
    public static ProcessInstance build(final IFormView view, String designerNumber) {
        return new ProcessInstance(view, designerNumber);
    }

    /**
     * @param eventData action event data
     */
    public void executeActionEvent(String eventData) {
        try {
            List<ActionEventResult> results = new ArrayList<>(2);
            // Params for the same action share one list, so input codes [A, B, A] run both A
            // params before the B param.
            Map<EventAction<EventParam>, List<EventParam>> eventActionEventParamMap = ViewNodeActionEventHelper.buildOrderlyEventActions(eventData);

            for (Map.Entry<EventAction<EventParam>, List<EventParam>> eventActionEventParamEntry : eventActionEventParamMap.entrySet()) {
                EventAction<EventParam> eventAction = eventActionEventParamEntry.getKey();
                List<EventParam> eventParamList = eventActionEventParamEntry.getValue();
                for (EventParam eventParam : eventParamList) {
                    ActionEventResult actionEventResult = eventAction.doEvent(view, eventParam);
                    // An action may return no result; such params add nothing, so the result list
                    // can be shorter than the number of params.
                    if (actionEventResult == null) {
                        continue;
                    }
                    // The code always comes from the action's enum, replacing any code the action
                    // set itself, so each result can be matched to the action that produced it.
                    actionEventResult.setCode(eventAction.getEventEnum().getCode());
                    results.add(actionEventResult);
                }
            }

            Map<String, Object> returnData = new LinkedHashMap<>();
            // Results go under the single key "result"; an empty list is still sent when no action
            // produced output.
            returnData.put("result", results);
            this.returnData(returnData);
        } catch (Exception exception) {
            // Only the stack frames are logged, at info level; the message itself travels on in
            // the rethrown exception.
            logger.info("[FI-PA-ProcessInstance] executeActionEvent():" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * @param returnData result data
     */
    public void returnData(Map<String, Object> returnData) {
        CustomControl customControl = (CustomControl) this.view.getControl(this.designerNumber);
        customControl.setData(returnData);
    }
}
