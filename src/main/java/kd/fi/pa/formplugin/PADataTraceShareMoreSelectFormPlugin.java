package kd.fi.pa.formplugin;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.review.model.Node;

/**
 * Plugin of the share-detail picker of the data trace: the user picks which share details of a
 * share summary node's step to show beside the more node.
 */
public class PADataTraceShareMoreSelectFormPlugin extends AbstractFormPlugin {
    public static final String FORM_ID = "pa_datatrace_sharemore";

    /**
     * Opens the picker for a more node; the share summary node names the model, the summary row,
     * the step (its log), the measure and the trunk detail it was traced from. The picker returns
     * its choice to the caller under "shareDetailSelect".
     */
    public static void openBy(Long moreNodeId, String selectedDetailNodes, Node shareSummaryNode, AbstractFormPlugin caller) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("moreNodeId", moreNodeId);
        parameter.setCustomParam("selectedDetailNodes", selectedDetailNodes);
        parameter.setCustomParam("shareSummaryNode", SerializationUtils.toJsonString(shareSummaryNode));
        parameter.setCloseCallBack(new CloseCallBack(caller, "shareDetailSelect"));
        caller.getView().showForm(parameter);
    }
}
