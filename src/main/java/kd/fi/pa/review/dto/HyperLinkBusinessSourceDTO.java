package kd.fi.pa.review.dto;

/**
 * The bill a node's business source opens: its entity and pk, and for a business rule the index of
 * the step that ran (below 0 when none is known).
 */
public class HyperLinkBusinessSourceDTO {
    private final String entityNumber;
    private final Long billId;
    private int stepIndex = -1;

    public HyperLinkBusinessSourceDTO(String entityNumber, Long billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }
}
