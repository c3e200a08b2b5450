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
    public static void run(FormView view, FormOperate operate, OperationResult result) {
        String entity = view.getMeta().getNumber();
        // Save, submit and audit run here with no must-input check; the host checks must-input
        // fields before it saves. In this stub that check runs only for the "formvalidate" type.
        runPlugins(view, operate, result);
        switch (operate.getType()) {
            case "save":
                save(entity, view.getModel().getDataEntity(), null, result);
                break;
            case "submit":
                if (isSubmitted(view.getModel().getDataEntity())) {
                    result.addErrorInfo(new OperateErrorInfo("only a saved (not yet submitted) bill can be submitted"));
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
            case "newentry":
                Object spec = view.getMeta().getOperation(operate.getOperateKey());
                view.getModel().createNewEntryRow(((com.alibaba.fastjson.JSONObject) spec).getString("entry"));
                break;
            case "formvalidate":
                validateMustInput(view.getModel().getDataEntity(), null, result);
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

    /** The bill status field ("billstatus" or "status"), or null where the record has none. */
    public static String statusField(DynamicObject obj) {
        for (String field : new String[]{"billstatus", "status"}) {
            if (obj.getDynamicObjectType().getProperty(field) != null) {
                return field;
            }
        }
        return null;
    }

    private static boolean isSubmitted(DynamicObject obj) {
        String field = statusField(obj);
        return field != null && ("B".equals(obj.getString(field)) || "C".equals(obj.getString(field)));
    }

    /** Saves a record; submit and audit also set the bill status field where there is one. */
    public static void save(String entity, DynamicObject obj, String status, OperationResult result) {
        String field = status == null ? null : statusField(obj);
        if (field != null) {
            obj.set(field, status);
        }
        result.getSuccessPkIds().add(Store.current().save(entity, obj));
    }

    /** Every must-input field of the row and of its entries' rows needs a value; each empty one is a validation error. */
    private static void validateMustInput(DynamicObject row, Integer rowNo, OperationResult result) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    validateMustInput(rows.get(i), i + 1, result);
                }
            } else if (((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isMustInput()) {
                boolean empty = p instanceof kd.bos.entity.property.BasedataProp ? Store.isEmptyId(row.get(p.getName() + "_id"))
                        : row.get(p.getName()) == null || "".equals(row.get(p.getName()));
                if (empty) {
                    kd.bos.dataentity.entity.LocaleString caption = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDisplayName();
                    kd.bos.entity.validate.ValidateResult error = new kd.bos.entity.validate.ValidateResult();
                    error.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateInfo((rowNo == null ? "" : "第" + rowNo + "行：")
                            + "请填写“" + (caption == null ? p.getName() : caption.toString()) + "”。"));
                    result.getValidateResult().getValidateErrors().add(error);
                    result.setSuccess(false);
                }
            }
        }
    }

    /** Runs the operation's server-side plugins (metadata "plugins" of the operation) on the form's data, in one transaction. */
    private static void runPlugins(FormView view, FormOperate operate, OperationResult result) {
        List<String> classes = view.getMeta().getOperationPlugins(operate.getOperateKey());
        if (classes.isEmpty()) {
            return;
        }
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(new DynamicObject[]{view.getModel().getDataEntity()});
        Store.current().begin();
        boolean done = false;
        try {
            for (String className : classes) {
                // Each plugin here gets setContext and beginOperationTransaction only. The host's
                // operation service also calls onPreparePropertys, onAddValidators,
                // beforeExecuteOperationTransaction, endOperationTransaction and
                // afterExecuteOperationTransaction.
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setContext(operate.getOption(), result);
                plugin.beginOperationTransaction(args);
            }
            done = true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plugin", e);
        } finally {
            // The store transaction ends here, before run saves the record. The host commits the
            // plugins' work and the save in one transaction.
            Store.current().end(!done);
        }
    }
}
