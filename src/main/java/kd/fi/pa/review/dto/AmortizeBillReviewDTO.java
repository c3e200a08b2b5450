package kd.fi.pa.review.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.review.DataTraceHelper;

/**
 * The amortization bill (pa_amortizeperiod) that wrote a row: its amortization type, first period
 * and number of periods.
 */
public class AmortizeBillReviewDTO extends BillReviewDTO {
    public AmortizeBillReviewDTO(DynamicObject bill) {
        super(bill);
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
