package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The business rule whose step wrote a row, as its rule execution log names it.
 */
public abstract class PARuleInfoDTO {
    private final Long businessRuleId;
    private final String businessRuleName;

    protected PARuleInfoDTO(DynamicObject businessRule) {
        this.businessRuleId = (Long) businessRule.getPkValue();
        this.businessRuleName = businessRule.getString("name");
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }
}
