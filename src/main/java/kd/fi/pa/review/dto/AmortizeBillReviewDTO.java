package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.review.DataTraceHelper;

/**
 * The amortization bill (pa_amortizeperiod) that wrote a row: its id, number, amortization type,
 * first period and number of periods.
 */
public class AmortizeBillReviewDTO {
    private final DynamicObject bill;

    public AmortizeBillReviewDTO(DynamicObject bill) {
        this.bill = bill;
    }

    public Long getBillId() {
        return (Long) bill.getPkValue();
    }

    public String getBillNo() {
        return bill.getString("billno");
    }

    public String getAmortizeTypeDesc() {
        return DataTraceHelper.parseEntityComboPropName(bill.getString("amortizetype"), "pa_amortizeperiod", "amortizetype");
    }

    public String getStartPeriodDesc() {
        DynamicObject period = bill.getDynamicObject("startperiod");
        return period == null ? "" : period.getString("name");
    }

    public int getAmortizePeriodCount() {
        return bill.getInt("periodcount");
    }
}
