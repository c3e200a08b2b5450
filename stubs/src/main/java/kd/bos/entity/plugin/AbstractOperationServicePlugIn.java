// Stand-in for the host platform's AbstractOperationServicePlugIn: the server side of an operation, run inside its transaction with the operation's option and result.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    /** The host hands the plugin the operation's option variables and its result. */
    public void setContext(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The operation's work; an exception fails the operation and rolls back what was written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
