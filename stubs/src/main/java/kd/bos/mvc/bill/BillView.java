// Stand-in for the host platform's BillView: a bill form; opened with a pk it loads that record.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.mvc.FormView;

public class BillView extends FormView {
    public BillView(Meta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    @Override
    protected Object pkToLoad() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }
}
