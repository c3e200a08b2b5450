package kd.fi.pa.util.arrangement.service.view;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description: detail of a designer node: the business rule of a rule node, the rules of a rule group node
 */
public class ProcessDesignerViewNodeEventServiceImpl {

    /**
     * @param designerView the designer page
     * @param nodeId node identification
     * @return the node's detail, or null when the designer has no such node
     */
    public ViewNodeEventResult viewNodeChangeDetailInfo(IFormView designerView, String nodeId) {
        DynamicObject node = designerView.getModel().getEntryEntity("nodeentryentity").stream()
                .filter(row -> nodeId.equals(row.getString("nodeid"))).findFirst().orElse(null);
        if (node == null) {
            return null;
        }
        List<DynamicObject> rules = new ArrayList<>(2);
        TaskNodeTypeEnum nodeType = TaskNodeTypeEnum.getEnumByCode(node.getString("nodetype"));
        if (TaskNodeTypeEnum.BUSINESS_RULE == nodeType && node.getDynamicObject("businessrule") != null) {
            rules.add(BusinessDataServiceHelper.loadSingle(node.getDynamicObject("businessrule").getPkValue(), "pa_businessrule"));
        } else if (TaskNodeTypeEnum.RULE_GROUP == nodeType && node.getDynamicObject("rulegroup") != null) {
            DynamicObject ruleGroup = BusinessDataServiceHelper.loadSingle(node.getDynamicObject("rulegroup").getPkValue(), "pa_businessplan");
            for (DynamicObject row : ruleGroup.getDynamicObjectCollection("ruleentry")) {
                rules.add(BusinessDataServiceHelper.loadSingle(row.getDynamicObject("businessrule").getPkValue(), "pa_businessrule"));
            }
        }
        return ViewNodeActionEventHelper.buildViewNodeDetailResultNoStatus(nodeId, node.getString("nodename"), rules.toArray(new DynamicObject[0]));
    }
}
