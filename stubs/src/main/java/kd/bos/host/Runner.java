// Stand-in for the host platform's part in a run: opens one form the way the host would, plays the user's steps and prints the forms' log.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;

public class Runner {
    private final Path baseDir;
    private FormView parent;
    private FormView view;

    private Runner(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        Path file = Paths.get(args[0]);
        run(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), file.toAbsolutePath().getParent(), true);
    }

    /** Runs a scenario (JSON text); paths in it are relative to baseDir. */
    public static Runner run(String scenario, Path baseDir, boolean echo) {
        JSONObject s = JSON.parseObject(scenario);
        Runner runner = new Runner(baseDir);
        Store.reset();
        Session.reset(echo);
        RequestContext.set(s.getLongValue("user") == 0 ? 1L : s.getLongValue("user"), s.getLongValue("org") == 0 ? 100L : s.getLongValue("org"));
        Store.current().seed(s.getJSONObject("data"));
        JSONObject parentSpec = s.getJSONObject("parent");
        if (parentSpec != null) {
            runner.parent = FormView.create(parameter(parentSpec.getString("form"), parentSpec.getBooleanValue("list"), parentSpec.get("pk"), null, null), null);
            showingErrors(runner.parent, runner.parent::open);
        }
        FormShowParameter p = parameter(s.getString("form"), s.getBooleanValue("list"), s.get("pk"), s.getString("status"), s.getJSONObject("params"));
        runner.view = FormView.create(p, runner.parent);
        if (runner.parent != null) {
            runner.parent.getChildren().add(runner.view);
        }
        showingErrors(runner.view, runner.view::open);
        JSONArray steps = s.getJSONArray("steps");
        if (steps != null) {
            for (Object step : steps) {
                runner.step((JSONObject) step);
            }
        }
        return runner;
    }

    /** Runs what opens or acts on the form; an error the plugins throw is shown as a log line, as the host shows it. */
    private static void showingErrors(FormView v, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            // The host shows a plugin's uncaught error to the user as a message. This stub writes
            // it as a log line instead, and the scenario goes on with its next step.
            v.log("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static FormShowParameter parameter(String form, boolean list, Object pk, String status, JSONObject params) {
        FormShowParameter p;
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(form);
            p = lp;
        } else if (pk != null || (Meta.exists(form) && "bill".equals(Meta.get(form).getKind()))) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(pk);
            bp.setFormId(form);
            p = bp;
        } else {
            p = new FormShowParameter();
            p.setFormId(form);
        }
        if (status != null) {
            p.setStatus(OperationStatus.valueOf(status));
        } else if (pk != null) {
            p.setStatus(OperationStatus.EDIT);
        }
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setBillStatus(kd.bos.bill.BillOperationStatus.valueOf(p.getStatus().name()));
        }
        if (params != null) {
            p.setCustomParams(params);
        }
        return p;
    }

    public FormView getView() {
        return view;
    }

    public FormView getParent() {
        return parent;
    }

    public List<String> getLog() {
        return Session.current().getLog();
    }

    /** The newest open view with this form id (or list entity), searched from the first view opened. */
    public FormView find(String formId) {
        FormView found = null;
        for (FormView v : view.root().tree()) {
            if (!v.isClosed() && (formId.equals(v.getFormId()) || (v instanceof ListView && formId.equals(((ListView) v).getBillFormId())))) {
                found = v;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open form " + formId);
        }
        return found;
    }

    /** Plays one step on the form (or, with "on", on the newest open view of that form id); an error the plugins throw is shown, as the host does. */
    public void step(JSONObject st) {
        FormView v = st.containsKey("on") ? find(st.getString("on")) : view;
        showingErrors(v, () -> play(v, st));
    }

    private void play(FormView v, JSONObject st) {
        Integer row = st.getInteger("row");
        if (st.containsKey("set")) {
            Object value = st.get("value");
            v.userSetValue(st.getString("set"), value instanceof JSONArray ? ((JSONArray) value).toArray() : value, row);
        } else if (st.containsKey("click")) {
            v.userClick(st.getString("click"));
        } else if (st.containsKey("item")) {
            v.userItemClick(st.getString("toolbar"), st.getString("item"));
        } else if (st.containsKey("operate")) {
            v.invokeOperation(st.getString("operate"));
        } else if (st.containsKey("select")) {
            ((ListView) v).select(st.getJSONArray("select"));
        } else if (st.containsKey("custom")) {
            Object args = st.get("args");
            v.userCustomEvent(st.getString("custom"), st.getString("event"), args == null || args instanceof String ? (String) args : JSON.toJSONString(args));
        } else if (st.containsKey("confirm")) {
            confirm(st.getString("confirm"), MessageBoxResult.valueOf(st.getString("result")));
        } else if (st.containsKey("return")) {
            returnTo(st.getString("return"), st.get("data"), st.getString("class"));
        } else if (st.containsKey("rowClick")) {
            v.userRowClick(st.getString("rowClick"), row == null ? 0 : row);
        } else if (st.containsKey("f7")) {
            v.userF7(st.getString("f7"), row == null ? -1 : row);
        } else if (st.containsKey("upload")) {
            upload(v, st.getString("upload"), st.getString("control"));
        } else if (st.containsKey("deleteRow")) {
            v.getModel().deleteEntryRow(st.getString("deleteRow"), row == null ? 0 : row);
        } else if (st.containsKey("show")) {
            String key = st.getString("show");
            Object value = row == null ? v.getModel().getValue(key) : v.getModel().getValue(key, row);
            v.log("show " + key + (row == null ? "" : "[" + row + "]") + " = " + FormView.json(plain(value)));
        } else if (st.containsKey("download")) {
            download(v, st.getString("download"));
        } else if (st.containsKey("store")) {
            String entity = st.getString("store");
            for (DynamicObject o : Store.current().all(entity)) {
                Session.current().log("[store " + entity + "] " + FormView.json(plain(o)));
            }
        } else if (st.containsKey("search")) {
            Map<String, List<Object>> changed = new LinkedHashMap<>();
            st.getJSONObject("search").forEach((k, val) -> changed.put(k, val instanceof JSONArray ? new ArrayList<>((JSONArray) val)
                    : val == null ? new ArrayList<>() : new ArrayList<>(List.of(val))));
            ((ListView) v).search(changed);
        } else if (st.containsKey("filterF7")) {
            ((ListView) v).userFilterF7(st.getString("filterF7"));
        } else {
            throw new IllegalArgumentException("unknown step " + st);
        }
    }

    private void confirm(String callBackId, MessageBoxResult result) {
        for (FormView v : view.root().tree()) {
            if (v.userConfirm(callBackId, result)) {
                return;
            }
        }
        throw new IllegalArgumentException("no confirm " + callBackId + " is open");
    }

    /** Answers the newest child form opened with this callback id, as if the user had closed it. */
    private void returnTo(String actionId, Object data, String className) {
        FormView child = null;
        for (FormView v : view.root().tree()) {
            if (!v.isClosed() && v.getFormShowParameter().getCloseCallBack() != null
                    && actionId.equals(v.getFormShowParameter().getCloseCallBack().getActionId())) {
                child = v;
            }
        }
        if (child == null) {
            throw new IllegalArgumentException("no open form with callback " + actionId);
        }
        Object value = data;
        if (className != null) {
            try {
                value = JSON.toJavaObject((JSON) JSON.toJSON(data), Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (data instanceof JSONArray && child.getFormShowParameter() instanceof ListShowParameter) {
            value = selectedRows((JSONArray) data);
        } else if (data instanceof JSONArray) {
            value = new ArrayList<>((JSONArray) data);
        }
        child.setReturnData(value);
        child.close();
    }

    private void upload(FormView v, String file, String control) {
        try {
            Path path = baseDir.resolve(file);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(path.getFileName().toString(), Files.readAllBytes(path), 3600);
            v.userUpload(control, url);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A value as plain JSON: records as their fields, references as ids. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : plain(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                String name = p.getName();
                if (p instanceof BasedataProp && !(p instanceof MulBasedataProp)) {
                    map.put(name, o.get(name + "_id"));
                } else {
                    map.put(name, plain(o.get(name)));
                }
            }
            return map;
        }
        return value;
    }

    /** The rows a user picked in a list, by primary key. */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows(JSONArray pks) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        return rows;
    }

    /** Saves the file the form downloaded last under a path, as the user's browser would. */
    private void download(FormView v, String file) {
        String url = null;
        for (String line : v.getLog()) {
            if (line.startsWith("download ")) {
                url = line.substring("download ".length());
            }
        }
        if (url == null) {
            throw new IllegalArgumentException("the form downloaded nothing");
        }
        try (java.io.InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.write(baseDir.resolve(file), in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        v.log("saved " + file);
    }
}
