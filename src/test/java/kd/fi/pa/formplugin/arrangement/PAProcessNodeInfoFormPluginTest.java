/*
 * Checks the process node info form opened from the task arrangement designer. It covers how
 * fields fill from the node's row in the parent's `nodeentryentity`, how edits are copied back to
 * that row, and how lookups are narrowed or cancelled with tips. It also covers the path that
 * starts from a process instance whose `processinfo_tag` holds a Base64 Java-serialized
 * `ProcessModel` and shows the node after the given one. The helpers open `processnodeinfo.json`
 * with a `nodeId` parameter, read values from the form or from a parent row, and play f7, select
 * and return steps through `play`.
 */
package kd.fi.pa.formplugin.arrangement;

import static kd.fi.pa.ScenarioTestHelper.last;
import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.DataCheckTaskNode;
import kd.fi.pa.arrangement.model.tasknode.RuleGroupTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;

class PAProcessNodeInfoFormPluginTest {

    /**
     * Only `params.nodeId` changes. n1 to n5 are the nodes these tests use, and n9 is absent,
     * which the open turns into an exception.
     */
    static Runner node(String nodeId) throws IOException {
        return open("processnodeinfo.json", s -> s.getJSONObject("params").put("nodeId", nodeId));
    }

    static Object value(Runner runner, String field) {
        return Runner.plain(runner.getView().getModel().getValue(field));
    }

    /**
     * `row` is zero-based in the parent's entry. The tests find n1 at row 0, n2 at row 1 and n5 at
     * row 4.
     */
    static Object parentRow(Runner runner, String field, int row) {
        return Runner.plain(runner.getParent().getModel().getValue(field, row));
    }

    static String f7(Runner runner, String field) {
        // Plays one f7 step and keeps the last log line for that field's lookup, which ends either
        // in `-> [ids]` or in `: cancelled`. `get()` throws if the step logged no such line.
        return play(runner, "{\"f7\": \"" + field + "\"}").stream().filter(l -> l.startsWith("[pa_processnodeinfo] f7 " + field)).reduce((a, b) -> b).get();
    }

    static List<String> pick(Runner runner, String field, String ids) {
        // Opens the organization lookup, selects `ids` on bos_org and returns it to the field.
        // `ids` must be a JSON array literal such as `[103, 104]`, and the list of log lines from
        // all three steps is returned.
        return play(runner, "{\"f7\": \"" + field + "\"}", "{\"select\": " + ids + ", \"on\": \"bos_org\"}", "{\"return\": \"" + field + "\"}");
    }

    @Test
    void fieldsFillFromTheParentRowOfEachNodeType() throws Exception {
        // Each node type fills a different set of fields from its parent row: n1 fetches data, n2
        // executes a business rule, n3 runs a rule group, n4 checks data and n5 uses a share
        // factor.
        Runner fetch = node("n1");
        assertEquals(List.of(101L, 102L), value(fetch, "fetchdataorg"));
        assertEquals(true, value(fetch, "ispending"));
        assertEquals("取数节点", fetch.getView().getModel().getValue("nodename").toString());
        Runner rule = node("n2");
        assertEquals(List.of(101L), value(rule, "executeorg"));
        assertEquals(11L, rule.getView().getModel().getDataEntity().get("businessrule_id"));
        assertEquals(true, value(rule, "isend"));
        assertEquals("执行规则", rule.getView().getModel().getValue("nodedescription").toString());
        assertEquals(21L, node("n3").getView().getModel().getDataEntity().get("rulegroup_id"));
        Runner check = node("n4");
        assertEquals(List.of(101L), value(check, "checkorg"));
        assertEquals(List.of(51L), value(check, "checkrule"));
        Runner share = node("n5");
        assertEquals(List.of(41L), value(share, "sharefactor"));
        assertEquals(5L, share.getView().getModel().getDataEntity().get("anamodel_id"));
        // At the scenario's default status the panel stays editable, in contrast with statuses B
        // and C below.
        assertFalse(share.getLog().contains("[pa_processnodeinfo] setEnable false [flexpanelap]"));
    }

    @Test
    void auditedOrSubmittedFlowLocksThePanelAndAMissingNodeFails() throws Exception {
        // Both statuses B and C disable `flexpanelap`.
        for (String status : new String[]{"B", "C"}) {
            Runner runner = open("processnodeinfo.json", s -> s.getJSONObject("params").put("status", status));
            assertTrue(runner.getLog().contains("[pa_processnodeinfo] setEnable false [flexpanelap]"));
        }
        // A node id missing from the parent rows ends the open with a KDBizException whose message
        // names `getCurrentNodeModel`.
        assertEquals("[pa_processnodeinfo] exception: KDBizException: [PAProcessNodeInfoFormPlugin#getCurrentNodeModel] : currentNode is not exist...",
                last(node("n9").getLog()));
    }

    static String serialized(ProcessModel model) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed inside try-with-resources before `toByteArray` is read, which
        // flushes the bytes `ObjectOutputStream` buffers. `writeObject` throws
        // `NotSerializableException` if the model graph is not serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(model);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static Runner nodeLog(ProcessModel model, String nodeId, List<Long> instanceOrgs) throws IOException {
        // The model is serialized before the scenario opens, so a serialization failure surfaces
        // here rather than inside the form.
        String tag = serialized(model);
        return open("processnodeinfo-nodelog.json", s -> {
            JSONObject instance = s.getJSONObject("data").getJSONArray("pa_processinstance").getJSONObject(0);
            instance.put("processinfo_tag", tag);
            // The first pa_processinstance row gets the given organizations, and the test below
            // shows that an empty list leaves the node's own organizations in place.
            instance.put("executeorg", instanceOrgs);
            s.getJSONObject("params").put("nodeId", nodeId);
        });
    }

    @Test
    void fromTheNodeLogTheNextNodeOfTheStoredModelShowsWithTheInstanceOrgs() throws Exception {
        // g1 is a rule group node with organization 101, followed by check node c1 with
        // organizations 101 and 102 and check rule 51.
        TaskNode first = new RuleGroupTaskNode("g1", "规则组节点", "", 5L, new LinkedHashSet<>(List.of(101L)), 21L, false);
        first.then(new DataCheckTaskNode("c1", "校验节点", "校验", 5L, new LinkedHashSet<>(List.of(101L, 102L)),
                new LinkedHashSet<>(List.of(51L)), true, true));
        ProcessModel model = new ProcessModel(first);
        // Opening from g1 shows its next node, c1, with the instance's organizations 103 and 104
        // in place of c1's own, and it hides `flexpanelap1`.
        Runner runner = nodeLog(model, "g1", List.of(103L, 104L));
        assertEquals("c1", value(runner, "nodeid"));
        assertEquals(List.of(103L, 104L), value(runner, "checkorg"));
        assertEquals(List.of(51L), value(runner, "checkrule"));
        assertEquals(true, value(runner, "ispending"));
        assertTrue(runner.getLog().contains("[pa_processnodeinfo] setVisible false [flexpanelap1]"));
        // an instance with no organizations keeps the node's own
        assertEquals(List.of(101L, 102L), value(nodeLog(model, "g1", List.of()), "checkorg"));
        // the last node has no next one
        assertTrue(last(nodeLog(model, "c1", List.of()).getLog()).startsWith("[pa_processnodeinfo] exception: KDBizException: "));
    }

    @Test
    void aBrokenStoredModelFailsWithItsMessage() throws Exception {
        // The tag is not a serialized model, so deserializing it fails and the form ends with the
        // `getProcessInfo` exception.
        Runner runner = open("processnodeinfo-nodelog.json",
                s -> s.getJSONObject("data").getJSONArray("pa_processinstance").getJSONObject(0).put("processinfo_tag", "AAAA"));
        assertTrue(last(runner.getLog()).startsWith("[pa_processnodeinfo] exception: KDBizException: [PAProcessNodeInfoFormPlugin#getProcessInfo] : deSerializeFromBase64"));
    }

    @Test
    void editsAreCopiedIntoTheParentRow() throws Exception {
        Runner runner = node("n2");
        // Each set on n2's form is copied into parent row 1. The last log line shows the form
        // notifying pa_taskarrangement.
        List<String> log = play(runner, "{\"set\": \"nodename\", \"value\": \"新名称\"}", "{\"set\": \"nodedescription\", \"value\": \"新说明\"}",
                "{\"set\": \"isend\", \"value\": false}", "{\"set\": \"checkrule\", \"value\": [51, 52]}");
        assertEquals("新名称", parentRow(runner, "nodename", 1));
        assertEquals("新说明", parentRow(runner, "nodedescription", 1));
        assertEquals(false, parentRow(runner, "isend", 1));
        assertEquals(List.of(51L, 52L), parentRow(runner, "checkrule", 1));
        assertEquals("[pa_processnodeinfo] sendFormAction pa_taskarrangement", last(log));
    }

    @Test
    void aNewAnalysisModelClearsTheShareFactorButNotThePendingFlag() throws Exception {
        // Row index 4 (n5) is marked pending before opening, so the test can show that a model
        // change does not reset it.
        Runner runner = open("processnodeinfo.json", s -> {
            s.getJSONObject("params").put("nodeId", "n5");
            s.getJSONObject("data").getJSONArray("pa_taskarrangement").getJSONObject(0)
                    .getJSONArray("nodeentryentity").getJSONObject(4).put("ispending", true);
        });
        // Changing the model to 6 writes `anamodel_id` 6 into the parent row and empties
        // `sharefactor` on both the parent row and the form.
        play(runner, "{\"set\": \"anamodel\", \"value\": 6}");
        IDataModel parent = runner.getParent().getModel();
        assertEquals(6L, parent.getEntryRowEntity("nodeentryentity", 4).get("anamodel_id"));
        assertEquals(List.of(), Runner.plain(parent.getValue("sharefactor", 4)));
        assertEquals(true, parent.getValue("ispending", 4));
        assertEquals(List.of(), value(runner, "sharefactor"));
    }

    @Test
    void aNewBusinessRuleIsShownOnTheDesigner() throws Exception {
        Runner runner = node("n2");
        play(runner, "{\"set\": \"businessrule\", \"value\": 12}");
        assertEquals(12L, runner.getParent().getModel().getEntryRowEntity("nodeentryentity", 1).get("businessrule_id"));
        // The first setData on the designer's custom control carries the node view payload.
        String sent = runner.getLog().stream().filter(l -> l.startsWith("[pa_taskarrangement] setData customcontrolap ")).findFirst().get();
        // 45 is the length of the prefix `[pa_taskarrangement] setData customcontrolap `: 20 for
        // the bracketed key, 1 space, 7 for `setData`, 1 space, 15 for the control key and 1
        // space. What remains is the JSON payload.
        JSONObject result = JSON.parseObject(sent.substring(45)).getJSONArray("result").getJSONObject(0);
        assertEquals("viewNode", result.getString("code"));
        assertEquals("规则二", result.getJSONObject("data").getJSONArray("businessRuleInfoList").getJSONObject(0).getString("ruleName"));
    }

    @Test
    void lookupsAreNarrowedAsTheFlowAllows() throws Exception {
        Runner rule = node("n2");
        // With the scenario's flow settings, each lookup offers only the ids shown: model 5, rule
        // 11, rule group 21, check rule 51, and share factors 41 and 42.
        assertTrue(f7(rule, "anamodel").endsWith("-> [5]"));
        assertTrue(f7(rule, "businessrule").endsWith("-> [11]"));
        assertTrue(f7(node("n3"), "rulegroup").endsWith("-> [21]"));
        assertTrue(f7(node("n4"), "checkrule").endsWith("-> [51]"));
        assertTrue(f7(node("n5"), "sharefactor").endsWith("-> [41, 42]"));
    }

    @Test
    void aRuleOfferedMustBeUsableByEveryExecuteOrg() throws Exception {
        Runner runner = node("n2");
        // 103 uses no rule, 101 uses rule 11: no rule suits both
        pick(runner, "executeorg", "[103, 101]");
        assertEquals(List.of(103L, 101L), parentRow(runner, "executeorg", 1));
        assertTrue(f7(runner, "businessrule").endsWith("-> []"));
    }

    @Test
    void lookupsWithoutWhatTheyNeedAreCancelledWithTheirTips() throws Exception {
        Runner runner = node("n4");
        // Without a period type in the flow settings, the model lookup is cancelled with the
        // period type tip.
        runner.getParent().getModel().setValue("periodtype", null);
        assertEquals("[pa_processnodeinfo] f7 anamodel: cancelled", f7(runner, "anamodel"));
        assertTrue(runner.getLog().contains("[pa_processnodeinfo] tip: 请填写任务流设置信息的期间类型。"));
        // Once the analysis system is also cleared, all four lookups are cancelled, and both
        // system tips appear in the log.
        runner.getParent().getModel().setValue("anasystem", null);
        for (String field : new String[]{"anamodel", "businessrule", "checkrule", "sharefactor"}) {
            assertEquals("[pa_processnodeinfo] f7 " + field + ": cancelled", f7(runner, field));
        }
        assertTrue(runner.getLog().contains("[pa_processnodeinfo] tip: 请填写任务流设置信息的分析体系。"));
        assertTrue(runner.getLog().contains("[pa_processnodeinfo] tip: 请在任务流设置信息里选择“分析体系”。"));

        Runner noModel = node("n4");
        // Without a model on the form, the share factor and check rule lookups are cancelled with
        // the tip asking for the model first.
        noModel.getView().getModel().setValue("anamodel", null);
        assertEquals("[pa_processnodeinfo] f7 sharefactor: cancelled", f7(noModel, "sharefactor"));
        assertEquals("[pa_processnodeinfo] f7 checkrule: cancelled", f7(noModel, "checkrule"));
        assertTrue(noModel.getLog().contains("[pa_processnodeinfo] tip: 请先选择“分析模型”。"));

        Runner noOrg = node("n4");
        // n4 has no execute organization, so the business rule lookup is cancelled. After
        // `checkorg` is cleared, the check rule lookup is cancelled as well.
        assertEquals("[pa_processnodeinfo] f7 businessrule: cancelled", f7(noOrg, "businessrule"));
        assertTrue(noOrg.getLog().contains("[pa_processnodeinfo] tip: 请先选择“执行组织”。"));
        noOrg.getView().getModel().setValue("checkorg", null);
        assertEquals("[pa_processnodeinfo] f7 checkrule: cancelled", f7(noOrg, "checkrule"));
        assertTrue(noOrg.getLog().contains("[pa_processnodeinfo] tip: 请先选择“校验组织”。"));
    }

    @Test
    void organizationPicksPastTheLimitAreRefused() throws Exception {
        Runner runner = node("n1");
        // Six organizations exceed the fetch node's limit of 5, so the tip appears. A later pick
        // of two organizations is accepted and copied to parent row 0.
        assertTrue(pick(runner, "fetchdataorg", "[101, 102, 103, 104, 105, 106]").contains("[pa_processnodeinfo] tip: 最多可选5个组织。"));
        pick(runner, "fetchdataorg", "[103, 104]");
        assertEquals(List.of(103L, 104L), parentRow(runner, "fetchdataorg", 0));
        Runner rule = node("n2");
        // The rule node allows 3 organizations, so picking 4 is refused, and its `executeorg`
        // stays 101.
        assertEquals("[pa_processnodeinfo] tip: 节点规则节点：只允许勾选3家组织进行规则执行，请重新选择。", last(pick(rule, "executeorg", "[101, 102, 103, 104]")));
        assertEquals(List.of(101L), value(rule, "executeorg"));
    }
}
