/*
 * Handles the VIEW_NODE action: checkParam rejects a blank node id before execute runs. On the
 * designer form, execute asks ProcessDesignerViewNodeEventServiceImpl for the node's rules without
 * run status. On any other page it treats the page's pk as a process instance and loads that
 * node's log to build a detail with status.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;
import kd.fi.pa.util.arrangement.service.view.ProcessDesignerViewNodeEventServiceImpl;

/**
 * @Description: view node: on the designer the node's rules as not yet run, on a process instance
 * the node's execution log
 */
public class ViewNodeEventAction extends EventAction<NodeEventParam> {

    private static final String DESIGNER_FORM = "pa_taskarrangement";

    public ViewNodeEventAction() {
        super(TaskNodeActionEnum.VIEW_NODE);
    }

    @Override
    ActionEventResult checkParam(NodeEventParam param) {
        if (StringUtils.isBlank(param.getNodeId())) {
            return ActionEventResult.fail("[ViewNodeEventAction#checkParam] : nodeId is not allow empty...");
        }
        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, NodeEventParam param) {
        ViewNodeEventResult result;
        // Only the pa_taskarrangement form counts as the designer; every other entity id goes to
        // the log lookup.
        if (DESIGNER_FORM.equals(view.getEntityId())) {
            result = new ProcessDesignerViewNodeEventServiceImpl().viewNodeChangeDetailInfo(view, param.getNodeId());
        } else {
            Object instanceId = view.getModel().getDataEntity().getPkValue();
            // The log is matched on instance and node id together. When none exists, the helper
            // receives a null log.
            DynamicObject nodeLog = BusinessDataServiceHelper.loadSingle("pa_nodelog", "",
                    new QFilter[]{new QFilter("processinstance", "=", instanceId), new QFilter("nodeid", "=", param.getNodeId())});
            result = ViewNodeActionEventHelper.buildViewNodeDetailResultWithinStatus(param.getNodeId(),
                    nodeLog == null ? null : new ProcessNodeLog(nodeLog));
        }
        // A null detail, as the designer service returns for a node id missing from its grid,
        // becomes a failed result.
        if (result == null) {
            return ActionEventResult.fail("[ViewNodeEventAction#execute] view node event is failed...");
        }
        return ActionEventResult.success(result);
    }
}
