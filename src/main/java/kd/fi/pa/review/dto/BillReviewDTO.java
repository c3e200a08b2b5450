package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The bill that wrote a row of the data trace, as its rule execution log names it.
 */
public abstract class BillReviewDTO {
    protected final DynamicObject bill;

    protected BillReviewDTO(DynamicObject bill) {
        this.bill = bill;
    }

    public Long getBillId() {
        return (Long) bill.getPkValue();
    }

    public String getBillNo() {
        return bill.getString("billno");
    }
}
