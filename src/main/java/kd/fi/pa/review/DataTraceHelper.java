package kd.fi.pa.review;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.review.dto.AdjustBillReviewDTO;
import kd.fi.pa.review.dto.AmortizeBillReviewDTO;
import kd.fi.pa.review.dto.PAComputeRuleInfoDTO;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAGenerateRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;

/**
 * Reads what wrote a row of the data trace from its rule execution log (pa_ruleexeclog): the log
 * names the business rule, the type of the step that ran ("rule_type") and the pk of the rule or
 * bill it ran ("rule_pk").
 */
public class DataTraceHelper {
    public static final String RULE_EXEC_LOG = "pa_ruleexeclog";

    private DataTraceHelper() {
    }

    private static DynamicObject loadExecLog(Long subExecLogId) {
        return BusinessDataServiceHelper.loadSingleFromCache(subExecLogId, RULE_EXEC_LOG);
    }

    private static DynamicObject loadRanRule(DynamicObject execLog, String entityNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache(execLog.getLong("rule_pk"), entityNumber);
    }

    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long subExecLogId) {
        DynamicObject execLog = loadExecLog(subExecLogId);
        DynamicObject rule = loadRanRule(execLog, "pa_sharerulenew");
        return new PAShareRuleInfoDTO(execLog.getDynamicObject("businessrule"), rule,
                conditions(rule, "sendentryentity", "senddimension", "combofield", "dimensionvalue"),
                conditions(rule, "receiveentryentity", "receivedimension", "comboreceive", "receivedimvalue"));
    }

    private static List<ThreeTuple<DynamicObject, String, String>> conditions(DynamicObject rule, String entry, String dimension, String condition, String value) {
        return rule.getDynamicObjectCollection(entry).stream()
                .map(row -> new ThreeTuple<>(row.getDynamicObject(dimension), row.getString(condition), row.getString(value)))
                .collect(Collectors.toList());
    }

    /**
     * The mapping-table mode maps by the base data whose entity number the rule keeps in
     * "mappingmaptype".
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long subExecLogId) {
        DynamicObject execLog = loadExecLog(subExecLogId);
        DynamicObject rule = loadRanRule(execLog, "pa_derivationrule");
        DynamicObject sourceBaseData = BusinessDataServiceHelper.loadSingleFromCache(rule.getString("mappingmaptype"), "bos_entityobject");
        return new PADerivationRuleInfoDTO(execLog.getDynamicObject("businessrule"), DerivationTypeEnum.getEnumByType(rule.getString("derivationmode")),
                sourceBaseData, rule.getDynamicObject("mappingrelationship"),
                dimensions(rule, "source_entryentity", "sourcefield"), dimensions(rule, "target_entryentity", "targetfield"));
    }

    private static List<DynamicObject> dimensions(DynamicObject rule, String entry, String dimension) {
        return rule.getDynamicObjectCollection(entry).stream().map(row -> row.getDynamicObject(dimension)).collect(Collectors.toList());
    }

    public static PAGenerateRuleInfoDTO getGenerateRUleInfoByExeLogId(Long subExecLogId) {
        return new PAGenerateRuleInfoDTO(loadExecLog(subExecLogId).getDynamicObject("businessrule"));
    }

    public static PAComputeRuleInfoDTO getComputeRUleInfoByExeLogId(Long subExecLogId) {
        DynamicObject execLog = loadExecLog(subExecLogId);
        return new PAComputeRuleInfoDTO(execLog.getDynamicObject("businessrule"), loadRanRule(execLog, "pa_computerule"));
    }

    public static AdjustBillReviewDTO getAdjustBillInfoBySubExecLogId(Long subExecLogId) {
        return new AdjustBillReviewDTO(loadRanRule(loadExecLog(subExecLogId), "pa_dataadjust"));
    }

    public static AmortizeBillReviewDTO getAmortizeBillInfoBySubExecLogId(Long subExecLogId) {
        return new AmortizeBillReviewDTO(loadRanRule(loadExecLog(subExecLogId), "pa_amortizeperiod"));
    }

    /**
     * The text of a combo item of an entity's field, "" when the combo has no item of that value.
     */
    public static String parseEntityComboPropName(String comboValue, String entityNumber, String comboPropKey) {
        ComboProp combo = (ComboProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(comboPropKey);
        return combo.getComboItems().stream().filter(item -> item.getValue().equals(comboValue))
                .map(item -> item.getName().toString()).findFirst().orElse("");
    }

    /**
     * The text of a dimension's value in a summary or detail row, whose field is named by the
     * dimension's number: a base data member shows its name, any other value itself.
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject dataRow) {
        Object value = dataRow.get(dimension.getString("number"));
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return value == null ? "" : value.toString();
    }
}
