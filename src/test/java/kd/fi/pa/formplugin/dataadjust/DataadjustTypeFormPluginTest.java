/*
 * Scenario tests for the pa_dataadjusttype form plugin. Each test opens the form from the
 * dataadjusttype.json scenario, sometimes editing the scenario JSON first. It then replays
 * scripted user actions through play and checks the returned log lines and the view's model.
 * Within one test every play runs against the same Runner, so later assertions see whatever
 * earlier steps left in the model, such as a refused switch or cleared rows. The two static
 * helpers read values from one entry row.
 */
package kd.fi.pa.formplugin.dataadjust;

import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;

class DataadjustTypeFormPluginTest {

    /**
     * Collects the fbasedataid_id of each element in the hide_dim collection of the given
     * entryentity row, in collection order, so the result can be compared with a List.of of ids.
     */
    static List<Object> hideDims(Runner runner, int row) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : runner.getView().getModel().getEntryEntity("entryentity").get(row).getDynamicObjectCollection("hide_dim")) {
            ids.add(r.get("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * Reads the value straight from the model, so tests see what the plugin wrote into the row.
     */
    static Object value(Runner runner, String key, int row) {
        return runner.getView().getModel().getValue(key, row);
    }

    @Test
    void aReferencedTypeIsLockedAndViewHidesTheOperatePanel() throws Exception {
        // The unmodified scenario carries pa_dataadjust data, and with it number and
        // analysissystem are disabled and the operate panel is not touched at all.
        Runner referenced = open("dataadjusttype.json");
        assertTrue(referenced.getLog().contains("[pa_dataadjusttype] setEnable false [number, analysissystem]"));
        assertFalse(referenced.getLog().toString().contains("operatepanel"));

        // Removing the pa_dataadjust data and opening in VIEW status enables the two fields and
        // hides the operate panel; both changes are made together, so this test does not separate
        // their effects.
        Runner viewed = open("dataadjusttype.json", s -> {
            s.getJSONObject("data").remove("pa_dataadjust");
            s.put("status", "VIEW");
        });
        assertTrue(viewed.getLog().contains("[pa_dataadjusttype] setEnable true [number, analysissystem]"));
        assertTrue(viewed.getLog().contains("[pa_dataadjusttype] setVisible false [operatepanel]"));
    }

    @Test
    void changingTheSystemAsksThenClearsTheRowsOrPutsTheOldSystemBack() throws Exception {
        Runner runner = open("dataadjusttype.json");
        // Answering No must put analysis system 1 back and keep both existing rows; the confirm
        // prompt is the first line logged.
        List<String> log = play(runner, "{\"set\": \"analysissystem\", \"value\": 2}", "{\"confirm\": \"callbackid_changedata\", \"result\": \"No\"}");
        assertEquals("[pa_dataadjusttype] confirm callbackid_changedata: 切换分析体系会清空配置内容，是否继续？", log.get(0));
        assertEquals(1L, runner.getView().getModel().getValue("analysissystem_id"));
        assertEquals(2, runner.getView().getModel().getEntryRowCount("entryentity"));

        // Answering Yes keeps system 2 and empties entryentity.
        play(runner, "{\"set\": \"analysissystem\", \"value\": 2}", "{\"confirm\": \"callbackid_changedata\", \"result\": \"Yes\"}");
        assertEquals(2L, runner.getView().getModel().getValue("analysissystem_id"));
        assertEquals(0, runner.getView().getModel().getEntryRowCount("entryentity"));
        // With no rows left, switching back to system 1 raises no confirm and logs nothing.
        assertEquals(List.of(), play(runner, "{\"set\": \"analysissystem\", \"value\": 1}"));
    }

    @Test
    void aRowsFirstModelFillsHiddenDimensionsASwitchAsksFirst() throws Exception {
        Runner runner = open("dataadjusttype.json");
        // Row 1 starts without a model, so setting one needs no confirm: it fills the hidden
        // dimensions with a single updateView, leaving only dimension 13.
        assertEquals(List.of("[pa_dataadjusttype] updateView entryentity"), play(runner, "{\"set\": \"analmodel\", \"value\": 31, \"row\": 1}"));
        assertEquals(List.of(13L), hideDims(runner, 1), "default-hidden dimensions except org");

        // Row 0 already has model 31, so switching it to 32 asks first; No keeps the model, the
        // hidden dimensions and the range description.
        List<String> log = play(runner, "{\"set\": \"analmodel\", \"value\": 32, \"row\": 0}", "{\"confirm\": \"callbackid_changedata\", \"result\": \"No\"}");
        assertTrue(log.get(0).startsWith("[pa_dataadjusttype] confirm callbackid_changedata: 切换分析模型后"));
        assertEquals(31L, value(runner, "analmodel_id", 0));
        assertEquals(List.of(13L), hideDims(runner, 0), "the refused switch leaves the row's hidden dimensions");
        assertEquals("产品 = P1", value(runner, "checkconditiondesc", 0));

        // Yes applies model 32, replaces the hidden dimensions with 15 and clears both the range
        // description and its tag.
        play(runner, "{\"set\": \"analmodel\", \"value\": 32, \"row\": 0}", "{\"confirm\": \"callbackid_changedata\", \"result\": \"Yes\"}");
        assertEquals(32L, value(runner, "analmodel_id", 0));
        assertEquals(List.of(15L), hideDims(runner, 0));
        assertNull(value(runner, "checkconditiondesc", 0));
        assertNull(value(runner, "checkcondition_tag", 0));
    }

    @Test
    void emptyingTheRangeDescriptionClearsTheConditionAndItsTag() throws Exception {
        // The scenario is patched so that row 0 starts with a non-empty checkcondition; setting a
        // blank-only description must then clear that condition and its tag.
        Runner runner = open("dataadjusttype.json", s -> s.getJSONObject("data").getJSONArray("pa_dataadjusttype").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0).put("checkcondition", "product in (P1)"));
        play(runner, "{\"set\": \"checkconditiondesc\", \"value\": \" \", \"row\": 0}");
        assertNull(value(runner, "checkcondition", 0));
        assertNull(value(runner, "checkcondition_tag", 0));
    }

    @Test
    void lookupsAreNarrowedToTheSystemAndTheRowsModel() throws Exception {
        Runner runner = open("dataadjusttype.json");
        // All five lookups run in one play, so log line i belongs to the i-th action, and each
        // answered lookup ends with the ids its filter let through.
        List<String> log = play(runner, "{\"f7\": \"analmodel\", \"row\": 1}", "{\"f7\": \"dimension\", \"row\": 0}",
                "{\"f7\": \"hide_dim\", \"row\": 0}", "{\"f7\": \"measure\", \"row\": 0}", "{\"f7\": \"measure\", \"row\": 1}");
        assertTrue(log.get(0).endsWith("-> [32]"), "same system, table created, period model, not used yet: " + log.get(0));
        assertTrue(log.get(1).endsWith("-> [13, 15]"), "no org, period or date dimension: " + log.get(1));
        assertTrue(log.get(2).endsWith("-> [13, 14, 15]"), log.get(2));
        assertTrue(log.get(3).endsWith("-> [21]"), "ordinary measures only: " + log.get(3));
        // Row 1 has no model, so its measure lookup logs two lines, a tip and a cancel, which is
        // why the sublist runs from 4 to 6.
        assertEquals(List.of("[pa_dataadjusttype] tip: 请先选择该分录行的“分析模型”。", "[pa_dataadjusttype] f7 measure: cancelled"), log.subList(4, 6));

        // Without pk the form opens with no analysis system, so the model lookup is refused with a
        // tip and cancelled.
        Runner fresh = open("dataadjusttype.json", s -> s.remove("pk"));
        assertEquals(List.of("[pa_dataadjusttype] tip: 请先选择“分析体系”。", "[pa_dataadjusttype] f7 analmodel: cancelled"),
                play(fresh, "{\"f7\": \"analmodel\"}"));
    }

    @Test
    void theDataRangeDialogOpensWithTheModelAndFillsTheRowOnReturn() throws Exception {
        Runner runner = open("dataadjusttype.json");
        // The row click decides which row the later click applies to; row 1 has no model, so the
        // click only logs a tip.
        assertEquals(List.of("[pa_dataadjusttype] tip: 请先选择该分录行的“分析模型”。"),
                play(runner, "{\"rowClick\": \"entryentity\", \"row\": 1}", "{\"click\": \"checkconditiondesc\"}"));

        List<String> log = play(runner, "{\"rowClick\": \"entryentity\", \"row\": 0}", "{\"click\": \"checkconditiondesc\"}");
        // The dialog's parameters are the JSON that follows the first brace of the log line; they
        // carry model 31, exclude period and pass the row's current tag.
        JSONObject params = JSON.parseObject(log.get(0).substring(log.get(0).indexOf('{')));
        assertEquals(31, params.getIntValue("model"));
        assertEquals(List.of("period"), params.getJSONArray("exclude"));
        assertEquals("{\"product\":[\"P1\"]}", params.getJSONObject("data").getString("tag"));

        // Returning edited text and tag from the dialog writes both into row 0, the row selected
        // before the click.
        play(runner, "{\"return\": \"actionid_set_value_by_dialog\", \"class\": \"kd.fi.pa.dto.TagTextFiledData\", \"data\": "
                + params.getJSONObject("data").fluentPut("text", "客户 = C1").fluentPut("tag", "{\"customer\":[\"C1\"]}") + "}");
        assertEquals("客户 = C1", value(runner, "checkconditiondesc", 0));
        assertEquals("{\"customer\":[\"C1\"]}", value(runner, "checkcondition_tag", 0));
    }
}
