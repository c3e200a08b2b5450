/*
 * Removes every row of the "nodeentryentity" entry whose "nodeid" matches the requested node, then
 * refreshes that entry on the view. A blank nodeId is rejected in checkParam before the base check
 * runs.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * @Description: delete node
 */
public class DeleteNodeEventAction extends EventAction<NodeEventParam> {

    public DeleteNodeEventAction() {
        super(TaskNodeActionEnum.DELETE_NODE);
    }

    @Override
    ActionEventResult checkParam(NodeEventParam param) {
        String nodeId = param.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            return ActionEventResult.fail("[DeleteNodeEventAction#checkParam] : nodeId is not allow empty...");
        }
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, NodeEventParam param) {
        IDataModel model = view.getModel();
        DynamicObjectCollection nodeEntryEntity = model.getEntryEntity("nodeentryentity");
        // An empty entry is reported as a missing node, but a non-empty entry with no matching row
        // still returns success.
        if(CollectionUtils.isEmpty(nodeEntryEntity)) {
            return ActionEventResult.fail("nodeId is not exist...");
        }
        model.beginInit();
        // All matching indexes are collected first and then deleted in one call, so duplicate rows
        // with the same nodeid are all removed. For example, matches at rows 1 and 3 give [1, 3].
        int[] rows = IntStream.range(0, nodeEntryEntity.size())
                .filter(i -> param.getNodeId().equals(nodeEntryEntity.get(i).getString("nodeid")))
                .toArray();
        if (rows.length > 0) {
            model.deleteEntryRows("nodeentryentity", rows);
        }
        model.endInit();

        // The grid is refreshed after endInit, so the view shows the model with the rows already
        // removed.
        view.updateView("nodeentryentity");
        return ActionEventResult.success(null);
    }
}
