// Stand-in for the host platform's FormOperate: an operation of a form, with its option variables.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final IFormView view;

    public FormOperate(IFormView view, String operateKey, String operateType, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
