/*
 * Exercises the business-rule list plugin's export and import through scenario runners that write
 * into and read from this test's temporary folder. A test first exports rule 601 into
 * dir/bizrule.dts and then imports that file into a second scenario whose base data has other ids.
 * The tests check that numbers are mapped onto the target ids and that a second import fails on
 * the duplicate number. They also check that import errors leave all five rule entities empty.
 * Store.current() is read after each run to see what was saved, and the private BaseDataItem merge
 * is checked through reflection.
 */
package kd.fi.pa.formplugin;

import static kd.fi.pa.ScenarioTestHelper.last;
import static kd.fi.pa.ScenarioTestHelper.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class PABusinessRuleExportAndImportListPluginTest {

    /**
     * Each run gets this folder as its file location, so the download step writes bizrule.dts here
     * and an upload step reads the same name from here.
     */
    @TempDir
    Path dir;

    /**
     * Replaces the scenario's steps with the given ones; two steps "{a}" and "{b}" become the
     * array text "[{a},{b}]".
     */
    Runner run(JSONObject scenario, String... steps) {
        scenario.put("steps", JSON.parseArray("[" + String.join(",", steps) + "]"));
        return Runner.run(scenario.toJSONString(), dir, false);
    }

    /** Exports rule R01 of the export scenario into dir/bizrule.dts. */
    List<String> export() throws Exception {
        return export(scenario("bizrule-export.json"));
    }

    /**
     * The three steps select row 601, press exportdts on the toolbar and save the download as
     * bizrule.dts. The first view log line is that download's URL, and its id parameter keys a
     * check entry in the sessionless cache that must name pa_businessrule.
     */
    List<String> export(JSONObject scenario) throws Exception {
        Runner runner = run(scenario, "{\"select\": [601]}", "{\"item\": \"exportdts\", \"toolbar\": \"toolbarap\"}",
                "{\"download\": \"bizrule.dts\"}");
        String url = runner.getView().getLog().get(0).substring("download ".length());
        String check = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("").get("TempFileCheckId:" + UrlUtil.getParam(url, "id"));
        assertEquals("pa_businessrule", JSON.parseObject(check).getString("entityNum"));
        return Files.readAllLines(dir.resolve("bizrule.dts"));
    }

    /**
     * Fails with the entity name as the message unless the current store holds exactly one row of
     * it.
     */
    static DynamicObject only(String entity) {
        List<DynamicObject> all = Store.current().all(entity);
        assertEquals(1, all.size(), entity);
        return all.get(0);
    }

    @Test
    void exportedRuleImportsIntoAStoreWithOtherIds() throws Exception {
        List<String> lines = export();
        List<String> keys = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // The key is everything up to and including the first colon, and the rest is Base64 of
            // UTF-8 text; "bizrule:eyJ..." gives the key "bizrule:".
            keys.add(line.substring(0, line.indexOf(':') + 1));
            text.append(new String(Base64.getDecoder().decode(line.substring(line.indexOf(':') + 1)), StandardCharsets.UTF_8));
        }
        // Every referenced rule kind comes before the business rule line, which is last.
        assertEquals(List.of("derivationrule:", "generaterule:", "sharerule:", "computerule:", "bizrule:"), keys);
        assertTrue(text.indexOf("{\"CH01\":\"线上\"}") >= 0 && text.indexOf("6601") >= 0 && text.indexOf("SYS01") >= 0);
        // The value range must be written as number to text, not keyed by the source store's id.
        assertFalse(text.indexOf("{\"3000000061\":") >= 0, "a value range still keyed by id");

        Runner runner = run(scenario("bizrule-import.json"), "{\"upload\": \"bizrule.dts\", \"control\": \"toolbarap\"}");
        assertEquals(List.of("operate importdts: success", "refresh", "success: 导入成功。"), runner.getView().getLog());
        DynamicObject rule = only("pa_businessrule");
        // The rule comes back with an IMPORT_ prefix, status A, enabled, and creator, org and
        // model resolved to ids of the import store.
        assertEquals("IMPORT_R01 A 1 7 3000005100 5091", String.join(" ", rule.getString("number"), rule.getString("status"),
                rule.getString("enable"), rule.getString("creator_id"), rule.getString("org_id"), rule.getString("analysismodel_id")));
        assertEquals(List.of(5011L, 5021L, 5022L, 5101L), List.of(rule.get("periodtype_id"), rule.get("startperiod_id"),
                rule.get("endperiod_id"), rule.get("accounttype_id")));
        assertEquals("5", rule.getString("ctrlstrategy"));
        List<Object> stepRules = new ArrayList<>();
        // Each step row is its handle type followed by its four model ids, where unused ones read
        // 0; the derivation step gives "A" + id + "000".
        rule.getDynamicObjectCollection("stepentry").forEach(row -> stepRules.add(row.getString("cardhandletype")
                + row.get("cardderivationmodel_id") + row.get("cardgeneratemodel_id") + row.get("cardsharemodel_id") + row.get("cardcomputemodel_id")));
        DynamicObject derivation = only("pa_derivationrule");
        DynamicObject generate = only("pa_generaterule");
        DynamicObject share = only("pa_sharerulenew");
        DynamicObject compute = only("pa_computerule");
        assertEquals(List.of("A" + derivation.getPkValue() + "000", "C0" + generate.getPkValue() + "00", "B00" + share.getPkValue() + "0",
                "D000" + compute.getPkValue()), stepRules);

        assertEquals("2", derivation.getString("ctrlstrategy"));
        assertEquals(5111L, derivation.get("mappingrelationship_id"));
        DynamicObject send = derivation.getDynamicObjectCollection("sendentryentity").get(1);
        assertEquals("{\"3000005061\":\"线上\"}", send.getString("dimensiontext_tag"));
        DynamicObject custom = derivation.getDynamicObjectCollection("custom_entryentity").get(0);
        assertEquals("5071 5073 5042", custom.get("sourcedim_id") + " " + custom.get("targetdim_id") + " " + custom.get("defaulttextvalue"));
        assertEquals("5042", derivation.getDynamicObjectCollection("mt_target_entryentity").get(0).getString("mt_m_default_text"));
        assertEquals("5121 5121 5131 5081", share.get("fasindex_id") + " " + share.get("fasindexsendrate_id") + " " + share.get("sharefactor_id")
                + " " + share.get("measure_id"));
        assertEquals("5041", share.getDynamicObjectCollection("sendentryentity").get(0).getString("dimensionid"));
        assertEquals("3000005100,3000005061", share.getDynamicObjectCollection("savesublimit").get(0).getString("subdataidlimit"));
        assertEquals("3000005062", share.getDynamicObjectCollection("flagentryentity").get(0).getString("f_value"));
        assertEquals("bd_accountview", generate.getDynamicObjectCollection("entryentity").get(0).get("datasource_id"));
        assertEquals("5121 5042 5082", compute.get("computeindex_id") + " " + compute.get("resultaccount_id") + " " + compute.get("resultmeasure_id"));
        assertEquals(List.of(5041), JSON.parseObject(compute.getString("computedimensionscope_tag")).getJSONArray("account"));

        runner.step(JSON.parseObject("{\"upload\": \"bizrule.dts\", \"control\": \"toolbarap\"}"));
        assertEquals("operationResult: failed; number IMPORT_R01 already exists", last(runner.getView().getLog()));
        only("pa_derivationrule");
        only("pa_computerule");
    }

    @Test
    void aRuleUsedByTwoStepsAndAValueMissingInTheTargetSurviveTheRoundTrip() throws Exception {
        JSONObject s = scenario("bizrule-export.json");
        s.getJSONObject("data").getJSONArray("pa_businessrule").getJSONObject(0).getJSONArray("stepentry")
                .add(JSON.parseObject("{\"cardhandletype\": \"A\", \"cardstepname\": \"派生二\", \"cardderivationmodel\": 201}"));
        s.getJSONObject("data").getJSONArray("bos_assistantdata_detail").add(JSON.parseObject("{\"id\": 3000000063, \"number\": \"CH03\", \"group\": 51}"));
        s.getJSONObject("data").getJSONArray("pa_sharerulenew").getJSONObject(0).getJSONArray("savesublimit").getJSONObject(0)
                .put("subvaluelimit_tag", "{\"org_0\": 3000000100, \"channel_1\": 3000000063}");
        // A second step reusing derivation rule 201 and a range value CH03 change the export,
        // which must then have six lines.
        assertEquals(6, export(s).size());

        Runner runner = run(scenario("bizrule-import.json"), "{\"upload\": \"bizrule.dts\", \"control\": \"toolbarap\"}");
        assertEquals("success: 导入成功。", last(runner.getView().getLog()));
        // The two steps give two imported derivation rules.
        assertEquals(2, Store.current().all("pa_derivationrule").size());
        // The org resolves to the target id, while CH03, which has no row in the import store,
        // stays as its number.
        assertEquals("{\"org_0\":3000005100,\"channel_1\":\"CH03\"}",
                only("pa_sharerulenew").getDynamicObjectCollection("savesublimit").get(0).getString("subvaluelimit_tag"));
    }

    @Test
    void exportRefusesNoOrTwoRowsAndARuleNotAuditedAndEnabled() throws Exception {
        String item = "{\"item\": \"exportdts\", \"toolbar\": \"toolbarap\"}";
        JSONObject s = scenario("bizrule-export.json");
        s.getJSONObject("data").getJSONArray("pa_businessrule").getJSONObject(0).put("enable", "0");
        // The export item is pressed with no selection, with two rows, with 602 alone and with the
        // disabled 601. The first two presses fail on the row count and the last two on the status
        // check.
        Runner runner = run(s, item, "{\"select\": [601, 602]}", item, "{\"select\": [602]}", item, "{\"select\": [601]}", item);
        List<String> tips = new ArrayList<>();
        // Characters 5 to 9 are the first five characters after "tip: ".
        runner.getView().getLog().stream().filter(l -> l.startsWith("tip: ")).forEach(l -> tips.add(l.substring(5, 10)));
        assertEquals(List.of("请选择一行", "请选择一行", "数据状态为", "数据状态为"), tips);
        assertFalse(runner.getView().getLog().stream().anyMatch(l -> l.startsWith("download")));
    }

    /** Imports the given text into the import scenario's store, changed by the given edit of its data. */
    String importError(String text, java.util.function.Consumer<JSONObject> edit) throws Exception {
        Files.write(dir.resolve("in.dts"), text.getBytes(StandardCharsets.UTF_8));
        JSONObject s = scenario("bizrule-import.json");
        edit.accept(s.getJSONObject("data"));
        Runner runner = run(s, "{\"upload\": \"in.dts\", \"control\": \"toolbarap\"}");
        for (String entity : new String[]{"pa_businessrule", "pa_derivationrule", "pa_sharerulenew", "pa_generaterule", "pa_computerule"}) {
            assertTrue(Store.current().all(entity).isEmpty(), entity);
        }
        return last(runner.getView().getLog());
    }

    static void rename(JSONObject data, String entity, String number) {
        JSONArray rows = data.getJSONArray(entity);
        // Appends X to each matching number so that a lookup by the original number finds nothing.
        rows.stream().map(r -> (JSONObject) r).filter(r -> number.equals(r.getString("number"))).forEach(r -> r.put("number", number + "X"));
    }

    @Test
    void importShowsWhatIsWrongAndSavesNothing() throws Exception {
        String file = String.join("\r\n", export());
        // This is the text from the business rule key to the end of the file.
        String bizLine = file.substring(file.indexOf("bizrule:"));
        assertTrue(importError("rule:" + bizLine.substring(8), d -> { }).startsWith("error: 无法解析导入的文件"));
        assertTrue(importError("sharerule:abc\r\n" + bizLine, d -> { }).startsWith("error: 无法解析导入的文件"));
        assertTrue(importError("bizrule:" + SerializationUtils.serializeToBase64(new Other()), d -> { }).startsWith("error: 无法解析导入的文件"));
        assertFalse(Other.read, "a class the file has no business holding was read");
        assertEquals("error: 当前系统中找不到编号为SYS01的分析体系，请检查分析体系配置。", importError(file, d -> rename(d, "pa_anasystemsetting", "SYS01")));
        assertEquals("error: 当前系统中找不到编号为M01的分析模型，请检查分析模型配置。", importError(file, d -> rename(d, "pa_analysismodel", "M01")));
        assertEquals("error: 执行顺序为1的步骤派生一：接收方目标维度第1行找不到编号为CH02的默认值。",
                importError(file, d -> rename(d, "bos_assistantdata_detail", "CH02")));
        assertEquals("error: 当前系统中找不到编号为202412的结束期间，请检查期间配置。", importError(file, d -> rename(d, "bd_period", "202412")));
    }

    @Test
    void mergeItemJoinsOneDirectionOnlyAndKeepsTheFirstGroupFilter() throws Exception {
        // BaseDataItem is private, so its constructor and mergeItem are reached through
        // reflection. Judging by the arguments, the constructor takes an id map, a number map, a
        // mode flag and a group filter.
        Class<?> item = Class.forName(PABusinessRuleExportAndImportListPlugin.class.getName() + "$BaseDataItem");
        Constructor<?> make = item.getDeclaredConstructor(Map.class, Map.class, boolean.class, QFilter.class);
        make.setAccessible(true);
        Method merge = item.getDeclaredMethod("mergeItem", item);
        merge.setAccessible(true);
        QFilter first = new QFilter("group", "=", 1L);
        QFilter second = new QFilter("group", "=", 2L);
        Object a = make.newInstance(null, new HashMap<>(Map.of("A01", 1L, "A02", 2L)), false, null);
        Object b = make.newInstance(null, new HashMap<>(Map.of("A02", 3L)), false, first);
        Object c = make.newInstance(null, new HashMap<>(Map.of("A03", 4L)), false, second);
        // A later entry wins for a shared number: A02 becomes 3. The first group filter given is
        // kept, and a's own map is left unchanged.
        Object ab = merge.invoke(a, b);
        Object abc = merge.invoke(ab, c);
        assertEquals(Map.of("A01", 1L, "A02", 3L, "A03", 4L), field(abc, "numberToIdMap"));
        assertEquals(Map.of(), field(abc, "idToNumberMap"));
        assertEquals(first, field(abc, "groupFilters"));
        assertEquals(Map.of("A01", 1L, "A02", 2L), field(a, "numberToIdMap"));

        Object ids = make.newInstance(new HashMap<>(Map.of(1L, "A01")), null, true, null);
        // Merging an item whose mode flag is true with one whose flag is false is refused, and
        // reflection wraps the KDBizException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> merge.invoke(ids, a));
        assertTrue(e.getCause() instanceof KDBizException && e.getCause().getMessage().startsWith("基础资料数据转换模式不正确"));
    }

    /** A serializable class that is not one of the rule snapshots; it notes when a stream reads it back. */
    static class Other implements Serializable {
        /**
         * The field is static so that the test can read it after the import has had its chance to
         * deserialize.
         */
        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    /**
     * getDeclaredField sees only fields declared on the target's own class.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
