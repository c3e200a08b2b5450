/*
 * Holds what a derivation step's rule maps, so a trace node can describe it. The business rule's
 * id and name are read once by the superclass constructor. The mode, base data, mapping
 * relationship and both dimension lists are stored exactly as passed. The lists are kept by
 * reference, so later changes the caller makes to them show through the getters.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * The business rule of a derivation step and what its derivation rule (pa_derivationrule) maps:
 * the mode, the base data or mapping relationship it maps by, and its source and target dimensions.
 */
public class PADerivationRuleInfoDTO extends PARuleInfoDTO {
    private final DerivationTypeEnum derivationModeEnum;
    private final DynamicObject sourceBaseData;
    private final DynamicObject mappingRelationship;
    private final List<DynamicObject> sourceDimensionList;
    private final List<DynamicObject> targetDimensionList;

    /**
     * super(businessRule) reads the business rule's pk and name at once, so businessRule must not
     * be null. The other arguments are not checked and may be null, and callers of their getters
     * must allow for that.
     */
    public PADerivationRuleInfoDTO(DynamicObject businessRule, DerivationTypeEnum derivationModeEnum, DynamicObject sourceBaseData,
                                   DynamicObject mappingRelationship, List<DynamicObject> sourceDimensionList, List<DynamicObject> targetDimensionList) {
        super(businessRule);
        this.derivationModeEnum = derivationModeEnum;
        this.sourceBaseData = sourceBaseData;
        this.mappingRelationship = mappingRelationship;
        this.sourceDimensionList = sourceDimensionList;
        this.targetDimensionList = targetDimensionList;
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        return derivationModeEnum;
    }

    public DynamicObject getSourceBaseData() {
        return sourceBaseData;
    }

    public DynamicObject getMappingRelationship() {
        return mappingRelationship;
    }

    public List<DynamicObject> getSourceDimensionList() {
        return sourceDimensionList;
    }

    public List<DynamicObject> getTargetDimensionList() {
        return targetDimensionList;
    }
}
