// Stand-in for the host platform's operation service: the work each operation type does on the store.
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;

public class Operations {
    private Operations() {
    }

    public static void run(FormView view, FormOperate operate, OperationResult result) {
        String entity = view.getMeta().getNumber();
        runPlugins(view, operate, result);
        switch (operate.getType()) {
            case "save":
                save(entity, view.getModel().getDataEntity(), null, result);
                break;
            case "submit":
                if (isSubmitted(view.getModel().getDataEntity())) {
                    result.addErrorInfo(new OperateErrorInfo("only a saved (not yet submitted) bill can be submitted", view.getModel().getDataEntity().getPkValue()));
                } else {
                    save(entity, view.getModel().getDataEntity(), "B", result);
                }
                break;
            case "audit":
                save(entity, view.getModel().getDataEntity(), "C", result);
                break;
            case "delete":
                Object[] pks = view instanceof ListView ? ((ListView) view).getSelectedRows().getPrimaryKeyValues()
                        : new Object[]{view.getModel().getDataEntity().getPkValue()};
                for (Object pk : pks) {
                    if (Store.current().delete(entity, pk)) {
                        result.getSuccessPkIds().add(pk);
                    }
                }
                break;
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                }
                break;
            default:
                break;
        }
    }

    private static boolean isSubmitted(DynamicObject obj) {
        for (String field : new String[]{"billstatus", "status"}) {
            if (obj.getDynamicObjectType().getProperty(field) != null) {
                return "B".equals(obj.getString(field)) || "C".equals(obj.getString(field));
            }
        }
        return false;
    }

    /** Saves a record; submit and audit also set the bill status field ("billstatus" or "status") where there is one. */
    public static void save(String entity, DynamicObject obj, String status, OperationResult result) {
        if (status != null) {
            for (String field : new String[]{"billstatus", "status"}) {
                if (obj.getDynamicObjectType().getProperty(field) != null) {
                    obj.set(field, status);
                    break;
                }
            }
        }
        result.getSuccessPkIds().add(Store.current().save(entity, obj));
    }

    /** Runs the operation's server-side plugins (metadata "plugins" of the operation) on the form's data, in one transaction. */
    private static void runPlugins(FormView view, FormOperate operate, OperationResult result) {
        List<String> classes = view.getMeta().getOperationPlugins(operate.getOperateKey());
        if (classes.isEmpty()) {
            return;
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operate.getOperateKey(),
                new DynamicObject[]{view.getModel().getDataEntity()});
        Store.current().begin();
        boolean done = false;
        try {
            for (String className : classes) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setContext(operate.getOption(), result);
                plugin.beginOperationTransaction(args);
            }
            done = true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plugin", e);
        } finally {
            Store.current().end(!done);
        }
    }
}
