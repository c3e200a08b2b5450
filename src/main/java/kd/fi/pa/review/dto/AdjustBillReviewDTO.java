package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The adjustment bill (pa_dataadjust) that wrote a row: its reason and adjustment type.
 */
public class AdjustBillReviewDTO extends BillReviewDTO {
    public AdjustBillReviewDTO(DynamicObject bill) {
        super(bill);
    }

    public String getAdjustReason() {
        return bill.getString("adjustdesc");
    }

    public String getAdjustTypeDesc() {
        DynamicObject type = bill.getDynamicObject("dataadjusttype");
        return type == null ? "" : type.getString("name");
    }
}
