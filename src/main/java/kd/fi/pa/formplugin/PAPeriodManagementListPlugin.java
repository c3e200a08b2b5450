/*
 * Backs the period-control list, which is filtered by analysis system and analysis model. When the
 * filter panel initialises, the system and model filter columns are filled with enabled records,
 * newest first, and default to the first entry. Model lookups in the filter panel are narrowed to
 * the currently chosen system. The toolbar operations "openperiod" and "closeperiod" open the
 * modal pa_periodctrl form, passing the system and model ids read from the list's current filter.
 * When that form closes with data, closedCallBack shows its message and refreshes the list.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.utils.FilterColumnUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * <p>
 * 实现功能：
 * 期间控制管理列表插件，管理分析体系和分析模型下的期间的开启/关闭。
 */
public class PAPeriodManagementListPlugin extends AbstractListPlugin {
    public static final Log logger = LogFactory.getLog(PAPeriodManagementListPlugin.class);
    /**
     * This shared static filter ("enable" = "1") is combined into every system and model query
     * below.
     */
    private static final QFilter enableFilter = new QFilter("enable", QCP.equals, EnableStatusEnum.enable.getCodeString());

    @Override
    public void registerListener(final EventObject e) {
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Passes the first value under "FieldName" from the current common filter, or "" when
        // there is no common filter, together with the system and model id field names.
        // PARuleHelper decides from these which filter items stay selected.
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(), currentCommonFilter == null ? ""
                : currentCommonFilter.get("FieldName").get(0).toString(), "analysissystem.id", "analysismodel.id");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        IListView listView = (IListView) this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn systemColumn = args.getFilterColumn("analysissystem.name");
        FilterColumn modelColumn = args.getFilterColumn("analysismodel.name");
        // 分析体系和分析模型过滤列排除等于比较符
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(),
                Arrays.asList("analysissystem.name", "analysismodel.name"),
                FilterColumnUtil::excludeEqualCompareType
        );
        // 设置分析体系和分析模型默认值
        if (null == controlFilters) {
            // Systems are sorted by createtime descending, so index 0 is the newest enabled
            // system.
            List<ComboItem> systemComboItems = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter,
                    "id,name,number,enable", "createtime desc");
            if (CollectionUtils.isEmpty(systemComboItems)) {
                // With no enabled systems, the system column gets empty items and the method
                // returns before the model column is touched.
                PARuleHelper.setComboItems(systemColumn, PARuleHelper.getEmptyComboItems());
                return;
            }
            String systemId = systemComboItems.get(0).getValue();
            PARuleHelper.setComboItems(systemColumn, systemComboItems);
            systemColumn.setDefaultValue(systemId);
            // 根据第一个分析体系获取模型，默认取第一个模型
            QFilter systemFilter = new QFilter("analysis_system", QCP.equals, Long.parseLong(systemId));
            systemFilter.and(PARuleHelper.getOnlyPeriodFilter());
            List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel",
                    systemFilter.and(PARuleHelper.getDateTimeFilterInModel().and(enableFilter)),
                    "id,name,number,enable", "createtime desc");
            PARuleHelper.setComboItems(modelColumn, modelComboItems);
            // If the chosen system has no qualifying models, the model column default is null.
            modelColumn.setDefaultValue(CollectionUtils.isEmpty(modelComboItems) ? null : modelComboItems.get(0).getValue());

        } else {

            // 根据查询条件中的分析体系
            List<Object> result = controlFilters.getFilter("analysissystem.id");
            // An empty or blank system value leaves the model column as it is.
            if (!CollectionUtils.isEmpty(result) && StringUtils.isNotBlank(result.get(0).toString())) {
                long systemId = Long.parseLong(result.get(0).toString());
                // 根据分析体系获取对应的模型

                QFilter systemFilter = new QFilter("analysis_system", QCP.equals, systemId);
                systemFilter.and(PARuleHelper.getOnlyPeriodFilter());
                List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel",
                        systemFilter.and(PARuleHelper.getDateTimeFilterInModel()).and(enableFilter),
                        "id,name,number,enable", "createtime desc");
                PARuleHelper.setComboItems(modelColumn, modelComboItems);
                modelColumn.setDefaultValue(CollectionUtils.isEmpty(modelComboItems) ? null : modelComboItems.get(0).getValue());
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        switch (fieldName) {
            // 分析模型 加过滤 模型的system 为查询条件一致
            case "analysismodel.id":
                // For the id field, the model lookup is narrowed only when a system id is present
                // in the control filters. Otherwise (none, or a blank one) the lookup is left
                // unfiltered here.
                List<Object> systemIds = controlFilters.getFilter("analysissystem.id");
                if (CollectionUtils.isNotEmpty(systemIds) && StringUtils.isNotBlank(systemIds.get(0).toString())) {
                    long id = Long.parseLong(systemIds.get(0).toString());
                    qFilters.add(new QFilter("analysis_system", QCP.equals, id).and(enableFilter).and(PARuleHelper.getDateTimeFilterInModel()));
                }

                break;
            // 分析模型 加过滤 模型的system 为查询条件一致
            case "analysismodel.name":
                List<Object> systemNames = controlFilters.getFilter("analysissystem.name");
                // For the name field, a system name is required; without one the user sees a tip
                // and the lookup is cancelled.
                if (CollectionUtils.isEmpty(systemNames) || StringUtils.isBlank(systemNames.get(0).toString())) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAPeriodManagementListPlugin_0",
                            "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                } else {
                    // The system name is resolved to the ids of all enabled systems with that
                    // name. Because several systems may share a name, the model filter uses "in"
                    // over all of them.
                    DynamicObjectCollection systemCols = QueryServiceHelper.query("pa_anasystemsetting", "id",
                            new QFilter("name", QCP.equals, systemNames.get(0)).and(enableFilter).toArray());
                    List<Object> ids = systemCols.stream().map(dy -> dy.get("id"))
                            .collect(Collectors.toList());
                    qFilters.add(new QFilter("analysis_system", QCP.in, ids).and(enableFilter));
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                    break;
                }

            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // This only opens the dialog; args is not cancelled here.
        if ("openperiod".equals(operateKey) || "closeperiod".equals(operateKey)) {
            FormShowParameter showParameter = createFormShowParameter(operateKey);
            this.getView().showForm(showParameter);


        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The dialog returns data only after a successful operation, so closing it any other way
        // skips both the notice and the refresh.
        if (e.getReturnData() == null)
            return;
        if (e.getReturnData() instanceof Map) {
            // The map comes from PAPeriodCtrlFormPlugin.afterDoOperation and carries the
            // operation's result message under "message".
            Map<String, String> map = PAUtil.cast(e.getReturnData());
            this.getView().showSuccessNotification(map.get("message"));
        }
        // Reloads the list so it reflects the period states changed by the operation.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 获取控件上的值.
     *
     * @param filterControlName the query 控件name
     * @return the filter values
     */
    private List<Object> getControlFilterValues(String filterControlName) {
        List<Object> filterValueList = new ArrayList<>(2);
        ListView listView = (ListView) this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            return filterValueList;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList == null) {
            return filterValueList;
        }
        FilterParameter filterParameter = billList.generalFilterParameter();
        for (QFilter qFilter : filterParameter.getQFilters()) {
            // recombine splits each top-level filter into parts. Only the first part whose
            // property equals filterControlName contributes its value, so each top-level filter
            // adds at most one value.
            QFilter[] filterParts = qFilter.recombine();
            Optional<QFilter> optional = Arrays.stream(filterParts).filter(q -> q.getProperty().equals(filterControlName)).findFirst();
            optional.ifPresent(f -> filterValueList.add(f.getValue()));
        }
        return filterValueList;
    }

    /**
     * 弹出期间控制form需要的参数.
     *
     * @param operationKey the operation key
     * @return the form show parameter
     */
    private FormShowParameter createFormShowParameter(String operationKey) {
        // Only the first collected value is passed on. For example, a filter on system id 100
        // sends "100", and no filter value sends "0".
        List<Object> analysisSystem = getControlFilterValues("analysissystem.id");
        List<Object> analysisModel = getControlFilterValues("analysismodel.id");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_periodctrl");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("optkey", operationKey);
        if (!analysisSystem.isEmpty()) {
            showParameter.setCustomParam("system", analysisSystem.get(0).toString());
        } else {
            showParameter.setCustomParam("system", "0");
        }
        if (!analysisModel.isEmpty()) {
            showParameter.setCustomParam("model", analysisModel.get(0).toString());
        } else {
            showParameter.setCustomParam("model", "0");
        }

        // The callback action id is the operation key, although closedCallBack handles both keys
        // the same way.
        CloseCallBack closeCallBack = new CloseCallBack(this, operationKey);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

}
