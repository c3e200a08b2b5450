package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The business rule of a generate step.
 */
public class PAGenerateRuleInfoDTO extends PARuleInfoDTO {
    public PAGenerateRuleInfoDTO(DynamicObject businessRule) {
        super(businessRule);
    }
}
