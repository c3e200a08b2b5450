package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The business rule of a compute step and the compute rule (pa_computerule) it ran.
 */
public class PAComputeRuleInfoDTO extends PARuleInfoDTO {
    private final DynamicObject rule;

    public PAComputeRuleInfoDTO(DynamicObject businessRule, DynamicObject rule) {
        super(businessRule);
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
