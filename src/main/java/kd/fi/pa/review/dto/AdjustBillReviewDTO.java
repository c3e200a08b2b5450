package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The adjustment bill (pa_dataadjust) that wrote a row: its id, number, reason and adjustment type.
 */
public class AdjustBillReviewDTO {
    private final DynamicObject bill;

    public AdjustBillReviewDTO(DynamicObject bill) {
        this.bill = bill;
    }

    public Long getBillId() {
        return (Long) bill.getPkValue();
    }

    public String getBillNo() {
        return bill.getString("billno");
    }

    public String getAdjustReason() {
        return bill.getString("adjustdesc");
    }

    public String getAdjustTypeDesc() {
        DynamicObject type = bill.getDynamicObject("dataadjusttype");
        return type == null ? "" : type.getString("name");
    }
}
