/*
 * Opens the faf_reviewsource report in a new main-window tab and hands it the context it needs
 * through custom parameters. One overload builds that context from an execution log and a step
 * execution log. The other copies it from a FAFReviewSourceDTO, which adds a detail id, display
 * flags and filter values. Any exception raised while building or showing the form is converted by
 * PluginExceptionHelper.
 */
package kd.fi.pa.formplugin.datareview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.formplugin.datareview.dto.FAFReviewSourceDTO;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;

public class FAFReviewSourceHelper {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private FAFReviewSourceHelper() {
    }

    public static void showReviewSourceForm(IFormView view, DynamicObject execLogObj, DynamicObject ruleExecLog) {
        try {
            DynamicObject analysisModel = execLogObj.getDynamicObject("analysis_model");
            // execLogObj must carry an analysis_model reference and ruleExecLog must be non-null.
            // Otherwise the resulting exception goes to the catch block.
            Long modelId = analysisModel.getLong("id");
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("faf_reviewsource");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("analysis_model", modelId);
            parameter.setCustomParam("subexeclogid", ruleExecLog.getLong("id"));
            // 查看流程生成之后
            String ruleType = ruleExecLog.getString("rule_type");
            // The flag is true only for generate or compute steps and false for every other rule
            // type, including a null one.
            Boolean onlyShowProcessAfter = BusinessRuleStepTypeEnum.GENERATE.getCode().equals(ruleType) || BusinessRuleStepTypeEnum.COMPUTE.getCode().equals(ruleType);
            parameter.setCustomParam("onlyShowProcessAfter", onlyShowProcessAfter);
            view.showForm(parameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Unlike the log-based overload, this one never sets onlyShowProcessAfter. Instead it passes
     * onlyShowProcessBefore, the detail id and the filter values straight from the DTO.
     */
    public static void showReviewSourceForm(IFormView view, FAFReviewSourceDTO reviewSourceDTO) {
        try {
            /**
             * 弹出查看来源页面
             */
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("faf_reviewsource");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 模型
            parameter.setCustomParam("analysis_model", reviewSourceDTO.getModelId());
            // 步骤执行日志ID
            parameter.setCustomParam("subexeclogid", reviewSourceDTO.getSubExecLogId());
            // 数据集记录Id
            parameter.setCustomParam("detailid", reviewSourceDTO.getDetailId());
            parameter.setCustomParam("shownumber", reviewSourceDTO.isShowNumber());
            parameter.setCustomParam("onlyShowProcessBefore", reviewSourceDTO.isOnlyShowProcessBefore());
            // 过滤条件
            parameter.setCustomParam("orgIds", reviewSourceDTO.getOrgIds());
            parameter.setCustomParam("accountIds", reviewSourceDTO.getAccountIds());
            parameter.setCustomParam("customFilterJson", reviewSourceDTO.getCustomFilterJson());
            parameter.setCustomParam("dimFilterValueJson", reviewSourceDTO.getDimFilterValueJson());
            view.showForm(parameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }
}
