/*
 * Scenario tests for the process designer's custom control customcontrolap. A form is opened from
 * taskarrangement.json (the designer, pa_taskarrangement) or from processinstance.json (a run
 * instance). send() passes a JSON array of designer events to it. The tests then check the
 * "result" array the plugin sends back to the control, and the node and relation entry rows read
 * with column().
 */
package kd.fi.pa.util.arrangement;

import static kd.fi.pa.ScenarioTestHelper.column;
import static kd.fi.pa.ScenarioTestHelper.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class ProcessNodeDesignerTest {

    /** Sends one designer event and returns the "result" list the control received. */
    static JSONArray send(Runner runner, String events) {
        // The events go in args as a JSON string, inside one custom "action" event.
        runner.step(JSON.parseObject("{\"custom\": \"customcontrolap\", \"event\": \"action\"}").fluentPut("args", events));
        List<String> log = runner.getLog();
        // The log is scanned from the end, so the newest setData wins over replies left by earlier
        // sends on the same runner. If this send sets nothing, an earlier reply is returned.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).contains("setData customcontrolap ")) {
                // 24 is the length of "setData customcontrolap ", so the substring starts at the
                // JSON payload.
                String json = log.get(i).substring(log.get(i).indexOf("setData customcontrolap ") + 24);
                return JSON.parseObject(json).getJSONArray("result");
            }
        }
        // Reached only when the log holds no setData to the control at all.
        throw new AssertionError("nothing sent to the control");
    }

    @Test
    void deleteActionsRemoveRowsAndReportEachCodeGrouped() throws Exception {
        Runner runner = open("taskarrangement.json");
        // each code's events run together, the codes in the order they first appear
        JSONArray result = send(runner, "[{\"code\":\"deleteRelation\",\"data\":{\"relationId\":\"r1\"}},"
                + "{\"code\":\"deleteNode\",\"data\":{\"nodeId\":\"n3\"}},{\"code\":\"deleteRelation\",\"data\":{\"relationId\":\"rX\"}},"
                + "{\"code\":\"deleteNode\",\"data\":{\"nodeId\":\"nX\"}}]");
        // Both deleteRelation entries come first, even though a deleteNode sits between them.
        // Every entry reports success, including those for the ids rX and nX.
        assertEquals(List.of("deleteRelation", "deleteRelation", "deleteNode", "deleteNode"), codes(result));
        assertTrue(result.stream().allMatch(r -> ((JSONObject) r).getBooleanValue("success")));
        // Only n3 and r1 are gone. Together with the next test, this shows the fixture holds nodes
        // n1 to n3 and relations r1 and r2.
        assertEquals(List.of("n1", "n2"), column(runner, "nodeentryentity", "nodeid"));
        assertEquals(List.of("r2"), column(runner, "relationentryentity", "relationid"));
    }

    @Test
    void blankNodeIdFailsWithItsMessage() throws Exception {
        Runner runner = open("taskarrangement.json");
        // A nodeId of one space counts as empty. The failure comes back as a result entry with its
        // message, and all three node rows remain.
        JSONObject result = send(runner, "[{\"code\":\"deleteNode\",\"data\":{\"nodeId\":\" \"}}]").getJSONObject(0);
        assertEquals(false, result.getBoolean("success"));
        assertEquals("[DeleteNodeEventAction#checkParam] : nodeId is not allow empty...", result.getString("message"));
        assertEquals(3, column(runner, "nodeentryentity", "nodeid").size());
    }

    @Test
    void viewNodeOnTheDesignerListsRulesAsNotRun() throws Exception {
        Runner runner = open("taskarrangement.json");
        // On the designer nothing has run, so node n2 shows unexecuting with progress 0. Its
        // second rule's first step is new.
        JSONArray result = send(runner, "[{\"code\":\"viewNode\",\"data\":{\"nodeId\":\"n2\"}}]");
        JSONObject data = result.getJSONObject(0).getJSONObject("data");
        assertEquals("unexecuting", data.getString("status"));
        assertEquals(0, data.getIntValue("process"));
        JSONArray rules = data.getJSONArray("businessRuleInfoList");
        assertEquals(2, rules.size());
        assertEquals("规则二", rules.getJSONObject(1).getString("ruleName"));
        assertEquals("new", rules.getJSONObject(1).getJSONArray("stepInfoList").getJSONObject(0).getString("stepStatus"));
        assertEquals("D", rules.getJSONObject(1).getJSONArray("stepInfoList").getJSONObject(0).getString("stepType"));
    }

    @Test
    void viewNodeOnAnInstanceReadsTheNodeLog() throws Exception {
        Runner runner = open("processinstance.json");
        // Each event gets its own result entry. n1 is executing at 80 with a running step, under
        // viewKey businessRule. n2 shows ruleGroup with its first rule succeeded. n9 fails with
        // the action's message.
        JSONArray result = send(runner, "[{\"code\":\"viewNode\",\"data\":{\"nodeId\":\"n1\"}},"
                + "{\"code\":\"viewNode\",\"data\":{\"nodeId\":\"n2\"}},{\"code\":\"viewNode\",\"data\":{\"nodeId\":\"n9\"}}]");
        JSONObject running = result.getJSONObject(0).getJSONObject("data");
        assertEquals(80, running.getIntValue("process"));
        assertEquals("executing", running.getString("status"));
        assertEquals("businessRule", running.getString("viewKey"));
        assertEquals("running", running.getJSONArray("businessRuleInfoList").getJSONObject(0)
                .getJSONArray("stepInfoList").getJSONObject(1).getString("stepStatus"));
        JSONObject done = result.getJSONObject(1).getJSONObject("data");
        assertEquals("ruleGroup", done.getString("viewKey"));
        assertEquals("success", done.getJSONArray("businessRuleInfoList").getJSONObject(0).getString("ruleStatus"));
        assertEquals("[ViewNodeEventAction#execute] view node event is failed...", result.getJSONObject(2).getString("message"));
    }

    @Test
    void submitReportsSuccessAndDropsAFailedSubmit() throws Exception {
        Runner runner = open("taskarrangement.json");
        // The first submit runs the form's submit operation, logs success and reports success. A
        // second submit comes back as an empty result array.
        JSONArray first = send(runner, "[{\"code\":\"submit\"}]");
        assertEquals("submit", first.getJSONObject(0).getString("code"));
        assertTrue(first.getJSONObject(0).getBooleanValue("success"));
        assertTrue(runner.getLog().contains("[pa_taskarrangement] operate submit: success"));
        assertEquals(0, send(runner, "[{\"code\":\"submit\"}]").size());
    }

    @Test
    void aThrowingActionSendsOneFailureAndTheErrorIsShown() throws Exception {
        Runner runner = open("taskarrangement.json");
        // deleteNode without data throws. Then the whole batch yields one failure entry rather
        // than one per event, and the last log line is the KDBizException.
        JSONArray result = send(runner, "[{\"code\":\"deleteRelation\",\"data\":{\"relationId\":\"r1\"}},{\"code\":\"deleteNode\"}]");
        assertEquals(1, result.size());
        assertEquals(false, result.getJSONObject(0).getBoolean("success"));
        assertTrue(runner.getLog().get(runner.getLog().size() - 1).startsWith("[pa_taskarrangement] exception: KDBizException"));
    }

    /**
     * Collects the code of each result entry, in result order.
     */
    private static List<String> codes(JSONArray result) {
        List<String> codes = new ArrayList<>();
        result.forEach(r -> codes.add(((JSONObject) r).getString("code")));
        return codes;
    }
}
