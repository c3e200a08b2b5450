/*
 * Executes grouped node action events on a designer form view and writes their results to the
 * designer's custom control. The event JSON is split into actions and params by
 * ViewNodeActionEventHelper, and each action runs once per param in that grouped order. Null
 * results and failed submit results are dropped; every other result gets its action code and is
 * collected. On an exception, a single failure result is pushed to the control first, so the page
 * still receives a reply, and then a KDBizException is rethrown.
 */
package kd.fi.pa.util.arrangement;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description: designer instance
 */
public class ProcessNodeDesigner {

    private static final Log logger = LogFactory.getLog(ProcessNodeDesigner.class);

    private final IFormView view;
    private final String designerNumber;

    /**
     *
     * @param view IFormView
     * @param designerNumber designerNumber
     */
    private ProcessNodeDesigner(IFormView view, String designerNumber) {
        this.view = view;
        this.designerNumber = designerNumber;
    }

    /**
     * @param view IFormView
     * @param designerNumber designerNumber
     * @return ProcessNodeDesigner
     */
    public static ProcessNodeDesigner build(final IFormView view, String designerNumber) {
        return new ProcessNodeDesigner(view, designerNumber);
    }

    /**
     * @param eventData action event data
     */
    public void executeActionEvent(String eventData) {
        try {
            List<ActionEventResult> results = new ArrayList<>(2);
            Map<EventAction<EventParam>, List<EventParam>> eventActionEventParamMap = ViewNodeActionEventHelper.buildOrderlyEventActions(eventData);

            for (Map.Entry<EventAction<EventParam>, List<EventParam>> eventActionEventParamEntry : eventActionEventParamMap.entrySet()) {
                EventAction<EventParam> eventAction = eventActionEventParamEntry.getKey();
                List<EventParam> eventParamList = eventActionEventParamEntry.getValue();
                for (EventParam eventParam : eventParamList) {
                    ActionEventResult actionEventResult = eventAction.doEvent(view, eventParam);
                    // Because && binds tighter than ||, this skips a null result, or a SUBMIT
                    // result that is not successful; failed results of every other action are
                    // still reported.
                    if (actionEventResult == null || TaskNodeActionEnum.SUBMIT == eventAction.getEventEnum() && !actionEventResult.isSuccess()) {
                        continue;
                    }
                    // The code comes from the action's enum, so the receiver can tell which action
                    // each entry belongs to.
                    actionEventResult.setCode(eventAction.getEventEnum().getCode());
                    results.add(actionEventResult);
                }
            }

            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("result", results);
            this.returnData(returnData);
        } catch (Exception exception) {
            logger.error("executeActionEvent error:", exception);
            Map<String, Object> returnData = new LinkedHashMap<>();
            // fail data
            returnData.put("result", Collections.singletonList(ActionEventResult.of(false, exception.getMessage(), exception)));
            this.returnData(returnData);
            // The failure is rethrown after the control is updated, so the caller still sees the
            // error even though the control already holds the failure entry.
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
