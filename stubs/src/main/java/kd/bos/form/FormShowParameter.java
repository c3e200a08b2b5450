// Stand-in for the host platform's FormShowParameter: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The page id is known as soon as the parameter is (a caller keeps it before showForm). */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page" + java.util.UUID.randomUUID().toString().substring(0, 8);
        }
        return pageId;
    }

    /** The caption is the client's business: the stand-in shows no form, so it is not kept. */
    public void setCaption(String caption) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** A plugin class the opened form runs beside those its metadata registers. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public void setOpenStyle(OpenStyle style) {
        openStyle.setShowType(style.getShowType());
        openStyle.setTargetKey(style.getTargetKey());
    }
}
