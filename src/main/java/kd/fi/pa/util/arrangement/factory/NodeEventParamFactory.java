/*
 * Turns an event item's JSON into the param class its action expects, so the cast in
 * NodeEventActionFactory.get holds for these codes.
 */
package kd.fi.pa.util.arrangement.factory;

import com.alibaba.fastjson.JSON;

import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.param.backend.RelationEventParam;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * @Description: parses an event item's data into the param class of its action
 */
public class NodeEventParamFactory {

    public static EventParam get(TaskNodeActionEnum actionEnum, String data) {
        Class<? extends EventParam> paramClass;
        // DELETE_NODE and VIEW_NODE share NodeEventParam, while SUBMIT and any other code fall to
        // the base EventParam. A null actionEnum throws NullPointerException at the switch.
        switch (actionEnum) {
            case DELETE_NODE:
            case VIEW_NODE:
                paramClass = NodeEventParam.class;
                break;
            case DELETE_RELATION:
                paramClass = RelationEventParam.class;
                break;
            default:
                paramClass = EventParam.class;
                break;
        }
        return JSON.parseObject(data, paramClass);
    }
}
