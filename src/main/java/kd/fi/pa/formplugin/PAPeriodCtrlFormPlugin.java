/*
 * Drives a modal dialog that opens or closes one period under an analysis model. The list page
 * passes three custom parameters: "system", "model" and "optkey". afterCreateNewData copies system
 * and model into the form, and afterBindData uses optkey to set the title and hide the unused
 * period field. Both period lookups are limited to the model's period type. The "periodctrl"
 * operation first checks the model through ValidatorTipsUtil, then receives optkey as an operation
 * variable. On success the result message goes back to the parent and the dialog closes.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;

/**
 * 期间打开和关闭表单插件.
 */
public class PAPeriodCtrlFormPlugin extends AbstractFormPlugin implements
        BeforeF7SelectListener {
    /**
     * The constant CUS_MESSAGE.
     */
    private static final String CUS_MESSAGE = "message";
    /**
     * The constant CUS_ERRORMSG.
     */
    private static final String CUS_ERRORMSG = "errorMsg";
    /**
     * The constant BTN_OK.
     */
    private static final String BTN_OK = "btnok";
    /**
     * The constant CONTROL_ANALYSISSYSTEM.
     */
    private static final String CONTROL_ANALYSISSYSTEM = "analysissystem";
    /**
     * The constant CONTROL_ANALYSISMODEL.
     */
    private static final String CONTROL_ANALYSISMODEL = "analysismodel";
    /**
     * The constant CONTROL_ORG.
     */
    private static final String CONTROL_ORG = "mulorg";
    /**
     * The constant field closeperiod.
     */
    private static final String CONTROL_CLOSEPERIOD = "closeperiod";
    /**
     * The constant field openperiod.
     */
    private static final String CONTROL_OPENPERIOD = "openperiod";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both period fields register this same plugin as their F7 listener, so beforeF7Select
        // must tell them apart by property name.
        this.addClickListeners(BTN_OK);
        BasedataEdit closePeriodEdit = this.getControl(CONTROL_CLOSEPERIOD);
        closePeriodEdit.addBeforeF7SelectListener(this);

        BasedataEdit openPeriodEdit = this.getControl(CONTROL_OPENPERIOD);
        openPeriodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(CONTROL_CLOSEPERIOD, fieldKey) || StringUtils.equals(CONTROL_OPENPERIOD, fieldKey)) {
            // The analysis model is set by afterCreateNewData from the "model" parameter, or by the
            // user when the list passed none ("0").
            DynamicObject modelDy = (DynamicObject) this.getModel().getValue(CONTROL_ANALYSISMODEL);
            if (modelDy != null) {
                Long periodTypeId = modelDy.getLong("periodtype_id");
                // A model whose periodtype_id is, say, 5 lets the lookup offer only periods whose
                // periodtype equals 5.
                QFilter periodTypeFilter = new QFilter("periodtype", QCP.equals, periodTypeId);
                evt.addCustomQFilter(periodTypeFilter);
            }
            // It also keeps only periods whose isadjustperiod value equals the character '0'.
            QFilter adjustFilter = new QFilter("isadjustperiod", QCP.equals, '0');
            evt.addCustomQFilter(adjustFilter);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object source = e.getSource();
        if (source instanceof FormShowParameter) {


        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The list plugin passes these ids as strings, or "0" when its filter holds no value;
        // setValue then binds the basedata fields by that id.
        Object systemId = showParameter.getCustomParam("system");
        Object modelId = showParameter.getCustomParam("model");
        this.getModel().setValue(CONTROL_ANALYSISSYSTEM, systemId);
        this.getModel().setValue(CONTROL_ANALYSISMODEL, modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // optkey is the list operation key, "openperiod" or "closeperiod", which matches the field
        // keys. Any other value leaves the title and both fields unchanged.
        String optKey = (String) showParameter.getCustomParam("optkey");
        if (CONTROL_OPENPERIOD.equals(optKey)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("打开期间", "PAPeriodCtrlFormPlugin_0",
                    "fi-pa-formplugin", new Object[0])));
            // The field for the opposite action is hidden, so only one period field stays visible.
            this.getView().setVisible(false, CONTROL_CLOSEPERIOD);
        } else if (CONTROL_CLOSEPERIOD.equals(optKey)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("关闭期间", "PAPeriodCtrlFormPlugin_1",
                    "fi-pa-formplugin", new Object[0])));
            this.getView().setVisible(false, CONTROL_OPENPERIOD);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("periodctrl".equals(operateKey)) {
            DynamicObject modelDy = (DynamicObject) this.getModel().getValue(CONTROL_ANALYSISMODEL);
            if (null != modelDy) {
                // A non-empty message cancels the operation before optkey is forwarded. When no
                // model is set, this check is skipped.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion((Long) modelDy.getPkValue());
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    this.getView().showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                    return;
                }
            }
            OperateOption option = formOperate.getOption();
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String key = (String) showParameter.getCustomParam("optkey");
            // This forwards the same optkey the dialog was opened with, so the periodctrl
            // operation can read which action was chosen.
            option.setVariableValue("optkey", key);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // If the operation fails, nothing is returned and the dialog stays open.
        if (args.getOperationResult().isSuccess()) {
            Map<String, String> data = new HashMap<>();
            // The "message" key is what PAPeriodManagementListPlugin.closedCallBack reads to show
            // its success notice.
            data.put(CUS_MESSAGE, args.getOperationResult().getMessage());
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
}
