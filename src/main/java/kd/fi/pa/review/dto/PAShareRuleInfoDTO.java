/*
 * Describes a share step for the trace. The business rule's id and name are read once by the
 * superclass. The share type, factor, measure and index are read from the share rule on each
 * getter call, so they follow later changes to that rule object. The sender and receiver condition
 * lists are stored as given.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * The business rule of a share step and what its share rule (pa_sharerulenew) shares by; each
 * sender and receiver condition is (dimension, condition code, value text).
 */
public class PAShareRuleInfoDTO extends PARuleInfoDTO {
    private final DynamicObject rule;
    private final List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos;
    private final List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos;

    public PAShareRuleInfoDTO(DynamicObject businessRule, DynamicObject rule, List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos,
                              List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos) {
        super(businessRule);
        this.rule = rule;
        this.sendDimensionInfos = sendDimensionInfos;
        this.receiveDimensionInfos = receiveDimensionInfos;
    }

    /**
     * Maps the rule's receiverule code to its ShareTypeEnum through getEnumByType. rule must be
     * non-null, since this getter and the factor, measure and index getters all dereference it.
     */
    public ShareTypeEnum getShareTypeEnum() {
        return ShareTypeEnum.getEnumByType(rule.getString("receiverule"));
    }

    public DynamicObject getShareFactor() {
        return rule.getDynamicObject("sharefactor");
    }

    public DynamicObject getMeasure() {
        return rule.getDynamicObject("measure");
    }

    public DynamicObject getFasIndex() {
        return rule.getDynamicObject("fasindex");
    }

    public List<ThreeTuple<DynamicObject, String, String>> getSendDimensionInfos() {
        return sendDimensionInfos;
    }

    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        return receiveDimensionInfos;
    }
}
