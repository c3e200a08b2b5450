// Stand-in for the host platform's metadata: a form or entity read from metadata/<number>.json on the class path, or an analysis model's data entity built from the model.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    /** The number of a model's data entity: "pa_<model number in lower case>_sum" or "_detail". */
    private static final Pattern MODEL_ENTITY = Pattern.compile("pa_(.+)_(sum|detail)");
    /** The field of a model's dimension by its type: assistant data, period, date; base data is of its source entity, the others text. */
    private static final Map<String, String> DIMENSION_FIELDS = Map.of("2", "basedata bos_assistantdata_detail", "5", "basedata bd_period", "6", "date");

    private final String number;
    private final JSONObject json;
    private final MainEntityType type;

    private Meta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
        this.type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.addProperty(new PKFieldProp("id"));
        addFields(type, json.getJSONObject("fields"), false);
    }

    public static boolean exists(String number) {
        return CACHE.containsKey(number) || hasFile(number) || Store.current().modelEntity(number) != null;
    }

    static boolean hasFile(String number) {
        return Meta.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The entity of metadata/<number>.json, else the data entity built from the current store's analysis model. */
    public static Meta get(String number) {
        Meta built = CACHE.containsKey(number) || hasFile(number) ? null : Store.current().modelEntity(number);
        if (built != null) {
            return built;
        }
        return CACHE.computeIfAbsent(number, n -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + n);
                }
                return new Meta(n, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The data entity the host builds for the stored analysis model that "pa_<model>_sum" or "pa_<model>_detail" names
     * (the model number in lower case): a field per dimension, named by its number and of its kind, and a decimal per
     * measure; the detail rows also keep their summary row, rule execution log, bill and status. Null when no model has that number.
     */
    static Meta ofModel(Store store, String number) {
        Matcher m = MODEL_ENTITY.matcher(number);
        if (!m.matches()) {
            return null;
        }
        for (DynamicObject model : store.all("pa_analysismodel")) {
            if (!m.group(1).equals(model.getString("number").toLowerCase())) {
                continue;
            }
            JSONObject fields = new JSONObject(true);
            if ("detail".equals(m.group(2))) {
                fields.put("summaryid", "long");
                fields.put("subexeclogid", "long");
                fields.put("parentbillid", "long");
                fields.put("datastatus", "integer");
            }
            for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                String kind = String.valueOf(dimension.get("dimensiontype"));
                Object source = dimension.get("dimensionsource_id");
                fields.put(dimension.getString("number"), "1".equals(kind) && !Store.isEmptyId(source) ? "basedata " + source : DIMENSION_FIELDS.getOrDefault(kind, "text"));
            }
            for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
                fields.put(row.getDynamicObject("measure").getString("number"), "decimal");
            }
            JSONObject json = new JSONObject();
            json.put("kind", "bill");
            json.put("fields", fields);
            return new Meta(number, json);
        }
        return null;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean row) {
        if (row) {
            type.addProperty(new PKFieldProp("id"));
            type.addProperty(new IntegerProp("seq"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            type.addProperty(field(e.getKey(), e.getValue()));
        }
    }

    private static DynamicProperty field(String name, Object spec) {
        if (spec instanceof JSONObject) {
            JSONObject o = (JSONObject) spec;
            if (o.containsKey("combo")) {
                ComboProp combo = new ComboProp(name);
                List<ValueMapItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> item : o.getJSONObject("combo").entrySet()) {
                    items.add(new ValueMapItem(null, item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                }
                combo.setComboItems(items);
                return combo;
            }
            boolean sub = o.containsKey("subentry");
            EntityType rowType = new EntityType(name);
            addFields(rowType, o.getJSONObject(sub ? "subentry" : "entry"), true);
            return sub ? new SubEntryProp(name, rowType) : new EntryProp(name, rowType);
        }
        String[] parts = spec.toString().trim().split("\\s+");
        switch (parts[0]) {
            case "text":
                return new TextProp(name);
            case "localetext":
                return new LocaleTextProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "basedata":
                return new BasedataProp(name, parts[1]);
            case "mulbasedata":
                return new MulBasedataProp(name, parts[1]);
            default:
                throw new IllegalArgumentException("unknown field kind " + spec + " of " + name);
        }
    }

    public String getNumber() {
        return number;
    }

    public MainEntityType getType() {
        return type;
    }

    public String getKind() {
        return json.getString("kind");
    }

    public List<String> getPlugins(boolean list) {
        return names(json.getJSONArray(list ? "listPlugins" : "plugins"));
    }

    private static List<String> names(JSONArray a) {
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }

    /** The control kind a key names ("toolbar", "custom" ...), or null. */
    public String getControlKind(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    /** The operation as the metadata gives it: its type, or an object with "type" (and "plugins", "entry" ...); null when the form has no such operation. */
    public Object getOperation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.get(key);
    }

    /** The operation's type ("save", "donothing" ...), or null when the form has no such operation. */
    public String getOperationType(String key) {
        Object op = getOperation(key);
        return op instanceof JSONObject ? ((JSONObject) op).getString("type") : op == null ? null : op.toString();
    }

    /** The operation's server-side plugins (classes named under "plugins" of an operation object). */
    public List<String> getOperationPlugins(String key) {
        Object op = getOperation(key);
        return op instanceof JSONObject ? names(((JSONObject) op).getJSONArray("plugins")) : new ArrayList<>();
    }

    /** The fields a list's filter panel offers as columns ("filterColumns"). */
    public List<String> getFilterColumns() {
        return names(json.getJSONArray("filterColumns"));
    }
}
