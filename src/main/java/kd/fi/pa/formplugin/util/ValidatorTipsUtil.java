package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校验提示工具.
 */
public class ValidatorTipsUtil {
    private ValidatorTipsUtil() {
    }

    /**
     * 新版本的分析模型不在此处处理.
     *
     * @param modelId the pa_analysismodel pk
     * @return the tip when the model is of the new version ("isnewversion"), else an empty string
     */
    public static String isModelNewVersion(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel", "id,name,isnewversion");
        if (model == null || !model.getBoolean("isnewversion")) {
            return "";
        }
        return ResManager.loadKDString("分析模型“%s”为新版本，不支持此操作。", "ValidatorTipsUtil_0", "fi-pa-formplugin",
                model.getString("name"));
    }
}
