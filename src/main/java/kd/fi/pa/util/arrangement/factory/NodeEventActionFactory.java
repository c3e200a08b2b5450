/*
 * Keeps one shared instance of each of the four registered actions in an EnumMap filled once at
 * class load. It hands them out by action code, so every param of one code goes to the same
 * instance.
 */
package kd.fi.pa.util.arrangement.factory;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.event.DeleteNodeEventAction;
import kd.fi.pa.util.arrangement.event.DeleteRelationEventAction;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.event.SubmitEventAction;
import kd.fi.pa.util.arrangement.event.ViewNodeEventAction;

/**
 * @Description: one action instance per action code, so params of the same code are grouped
 */
public class NodeEventActionFactory {

    private static final Map<TaskNodeActionEnum, EventAction<? extends EventParam>> ACTIONS = new EnumMap<>(TaskNodeActionEnum.class);

    static {
        ACTIONS.put(TaskNodeActionEnum.DELETE_NODE, new DeleteNodeEventAction());
        ACTIONS.put(TaskNodeActionEnum.DELETE_RELATION, new DeleteRelationEventAction());
        ACTIONS.put(TaskNodeActionEnum.VIEW_NODE, new ViewNodeEventAction());
        ACTIONS.put(TaskNodeActionEnum.SUBMIT, new SubmitEventAction());
    }

    @SuppressWarnings("unchecked")
    public static EventAction<EventParam> get(TaskNodeActionEnum actionEnum) {
        // A null code and a code with no registered action both throw KDBizException rather than
        // returning null.
        EventAction<? extends EventParam> action = actionEnum == null ? null : ACTIONS.get(actionEnum);
        if (action == null) {
            throw new KDBizException("[NodeEventActionFactory#get] : unSupport action " + actionEnum + "...");
        }
        // The unchecked cast lets callers pass any EventParam. The param must really be the
        // action's own type (NodeEventParam for VIEW_NODE), or the action's bridge method throws
        // ClassCastException when it runs.
        return (EventAction<EventParam>) action;
    }
}
