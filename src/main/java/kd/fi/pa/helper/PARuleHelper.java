package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;

/**
 * @Description: helpers of the rule forms and lists: rule steps, value pickers, model filters, filter panel items
 */
public class PARuleHelper {

    /**
     * The step entry field of pa_businessrule that holds the rule of each step type
     */
    private static final Map<String, String> STEP_RULE_FIELDS = Map.of(
            BusinessRuleStepTypeEnum.DERIVATION.getCode(), "cardderivationmodel",
            BusinessRuleStepTypeEnum.SHARE.getCode(), "cardsharemodel",
            BusinessRuleStepTypeEnum.GENERATE.getCode(), "cardgeneratemodel",
            BusinessRuleStepTypeEnum.COMPUTE.getCode(), "cardcomputemodel");

    /**
     * @param step a row of the business rule's "stepentry"
     * @param cardHandleType the step type code
     * @return the pk of the rule the step runs, 0 when it has none
     */
    public static long getRuleIdByHandleType(DynamicObject step, String cardHandleType) {
        String field = STEP_RULE_FIELDS.get(cardHandleType);
        return field == null ? 0L : step.getLong(field + "_id");
    }

    /**
     * Opens the text input of free text values, one a line; it returns the text to the "otherCallBack" callback.
     */
    public static void openView(AbstractFormPlugin plugin, String title, String text) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_dimvalueinput");
        parameter.setCaption(title);
        parameter.setCustomParam("text", text);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "otherCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the picker of an enum dimension's values ("entryentityenums"); it returns {"title": text, "value": "v1,v2"}
     * as JSON to the callback.
     *
     * @param selectedValues the values chosen before, joined by ",", or null
     * @param multiSelect whether several values may be picked
     */
    public static void openDimensionInfoView(AbstractFormPlugin plugin, String selectedValues, long dimensionId, String dimensionName,
            String callBackId, boolean multiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_dimensioninfo");
        parameter.setCaption(dimensionName);
        parameter.setCustomParam("dimensionid", dimensionId);
        parameter.setCustomParam("value", selectedValues);
        parameter.setCustomParam("multiselect", multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Keeps an item chosen in the system and model columns of a filter panel: a value the user clears comes back
     * from the page cache, a value chosen is kept there; a new system drops the model kept for the old one.
     */
    public static void processFilterItemSelectedByDefault(FilterContainerSearchClickArgs args, IPageCache pageCache, String currentFieldName,
            String systemIdField, String modelIdField) {
        if (!currentFieldName.equals(systemIdField) && !currentFieldName.equals(modelIdField)) {
            return;
        }
        Map<String, List<Object>> commonFilter = args.getCurrentCommonFilter();
        List<Object> values = commonFilter.get("Value");
        if (values == null || values.isEmpty() || StringUtils.isBlank(values.get(0))) {
            String kept = pageCache.get(currentFieldName);
            if (kept != null) {
                commonFilter.put("Value", new ArrayList<>(Collections.singletonList(kept)));
            }
            return;
        }
        pageCache.put(currentFieldName, values.get(0).toString());
        if (currentFieldName.equals(systemIdField)) {
            pageCache.remove(modelIdField);
        }
    }

    /**
     * @return one item a record: its id as value, its name as caption
     */
    public static List<ComboItem> getComboItems(String entityNumber, QFilter filter, String selectFields, String orderBy) {
        return QueryServiceHelper.query(entityNumber, selectFields, new QFilter[]{filter}, orderBy).stream()
                .map(row -> new ComboItem(new LocaleString(row.getString("name")), row.getString("id"))).collect(Collectors.toList());
    }

    public static void setComboItems(FilterColumn column, List<ComboItem> items) {
        column.setComboItems(items);
    }

    public static List<ComboItem> getEmptyComboItems() {
        return new ArrayList<>();
    }

    /**
     * @return a new filter on pa_analysismodel: the models that count time in periods (they have a period type)
     */
    public static QFilter getOnlyPeriodFilter() {
        return QFilter.isNotNull("periodtype");
    }

    /**
     * @return a new filter on pa_analysismodel: the models that have no date dimension
     */
    public static QFilter getDateTimeFilterInModel() {
        List<Object> dateModelIds = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[]{
                new QFilter("dimension_entry.dimension.dimensiontype", QCP.equals, PADimensionTypeEnum.DATE.getCode())})
                .stream().map(row -> row.get("id")).collect(Collectors.toList());
        return new QFilter("id", QCP.not_in, dateModelIds);
    }
}
