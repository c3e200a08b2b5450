/*
 * Checks the period management list and its period control dialog by replaying scripted UI steps
 * on JSON scenarios, then comparing the runner's log and the stored period states. Each test opens
 * a scenario through the helpers below, which can change its data before it loads and always
 * install the step list. It then asserts on log lines written by the list (`[pa_periodmanagement
 * list]`) and the dialog (`[pa_periodctrl]`). Open and close operations change the
 * pa_periodmanagement records in `Store.current()`, which `openPeriods` reads back afterwards to
 * prove what was written.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.FormView;
import kd.fi.pa.ScenarioTestHelper;

class PAPeriodManagementListPluginTest {

    /** Opens a scenario's list on its data (changed by dataChange when given) and plays the steps given. */
    static Runner open(String scenario, String steps, Consumer<JSONObject> dataChange) throws Exception {
        // The callback gets the scenario JSON before it is opened. `dataChange` runs first on its
        // `data` object, then `steps` is set to the parsed array, replacing any steps stored in
        // the scenario. `steps` must therefore be a JSON array literal, and a malformed one makes
        // `parseArray` throw before anything opens.
        return ScenarioTestHelper.open(scenario, s -> {
            dataChange.accept(s.getJSONObject("data"));
            s.put("steps", JSON.parseArray(steps));
        });
    }

    /**
     * Passes a do-nothing consumer because the three-argument version calls `dataChange`
     * unconditionally. A null here would fail instead of leaving the scenario data as stored.
     */
    static Runner open(String scenario, String steps) throws Exception {
        return open(scenario, steps, data -> { });
    }

    /**
     * Joins the log with newlines so that `contains` and `endsWith` can match several consecutive
     * entries at once, as the multi-line expectations further down do.
     */
    static String log(Runner runner) {
        return String.join("\n", runner.getLog());
    }

    /**
     * Loads the pa_periodmanagement record with this id from the current store and reads its
     * `openperiods`. It goes through `Runner.plain` so the result compares equal to a plain list
     * of period ids such as `List.of(101L, 102L)`.
     */
    static Object openPeriods(long stateId) {
        return Runner.plain(Store.current().load("pa_periodmanagement", stateId).get("openperiods"));
    }

    @Test
    void filterPanelDefaultsToTheNewestSystemAndItsNewestPeriodModel() throws Exception {
        // With no steps, the log holds only what the list writes while opening: both filters,
        // newest first, defaulted to system 2 and model 12, and the initial row query on those
        // two.
        List<String> log = open("periodmanagement.json", "[]").getLog();
        // models 13 (no period type), 14 (a date dimension) and 15 (disabled) are left out
        assertEquals(List.of(
                "[pa_periodmanagement list] filter analysissystem.name: compare [!=, in, not in], items [2=体系二, 1=体系一], default 2",
                "[pa_periodmanagement list] filter analysismodel.name: compare [!=, in, not in], items [12=模型B, 11=模型A], default 12",
                "[pa_periodmanagement list] rows [analysissystem.id = 2, analysismodel.id = 12] -> [1001, 1002]"), log);
    }

    @Test
    void noEnabledSystemLeavesTheModelColumnUntouchedAndTheLookupsOpenUnnarrowed() throws Exception {
        // Every pa_anasystemsetting row gets `enable = "0"`, so no system is enabled. The filters
        // then have no items or default, the model lookup has no condition and returns all seven
        // models, and the dialog's period lookup keeps only the adjusting-period condition.
        Runner runner = open("periodmanagement.json", """
                [{"search": {"analysissystem.id": [""]}}, {"filterF7": "analysismodel.id"}, {"item": "openperiod", "toolbar": "_toolbar_"},
                 {"f7": "openperiod", "on": "pa_periodctrl"}]""",
                data -> data.getJSONArray("pa_anasystemsetting").forEach(o -> ((JSONObject) o).put("enable", "0")));
        assertTrue(log(runner).contains("filter analysissystem.name: compare [!=, in, not in], items [], default null"));
        assertTrue(log(runner).contains("filter analysismodel.name: compare [!=, in, not in], items [], default null"));
        assertTrue(log(runner).contains("filterF7 analysismodel.id: pa_analysismodel [] -> [11, 12, 13, 14, 15, 16, 17]"));
        assertTrue(log(runner).endsWith("f7 openperiod: bd_period [isadjustperiod = 0] -> [101, 102, 201]"));
    }

    @Test
    void searchKeepsTheChosenModelAndANewSystemTakesItsNewestModel() throws Exception {
        // Choosing system 1 moves the model to 17, which finds row 1004. Choosing model 16
        // explicitly and then clearing the model search leaves 16 in place, so the last search
        // still uses 16 and finds nothing.
        Runner runner = open("periodmanagement.json", """
                [{"search": {"analysissystem.id": ["1"]}}, {"search": {"analysismodel.id": ["16"]}},
                 {"search": {"analysismodel.id": [""]}}]""");
        String log = log(runner);
        assertTrue(log.contains("search [analysissystem.id = 1, analysismodel.id = 17] -> [1004]"));
        assertTrue(log.endsWith("search [analysissystem.id = 1, analysismodel.id = 16] -> []"));
    }

    @Test
    void modelLookupsAreNarrowedToTheChosenSystem() throws Exception {
        // The first lookup runs before any search, so it is narrowed by the default system 2 and
        // still excludes 14. After searching system 1 by name, the name lookup is narrowed to
        // system 1 and returns 16 and 17.
        Runner runner = open("periodmanagement.json", """
                [{"filterF7": "analysismodel.id"}, {"search": {"analysissystem.name": ["体系一"]}}, {"filterF7": "analysismodel.name"}]""");
        String log = log(runner);
        assertTrue(log.contains("filterF7 analysismodel.id: pa_analysismodel [analysis_system = 2 and (enable = 1) and (id not in [14])] -> [11, 12, 13]"));
        assertTrue(log.contains("filterF7 analysismodel.name: pa_analysismodel [analysis_system in [1] and (enable = 1), id not in [14]] -> [16, 17]"));
    }

    @Test
    void modelNameLookupWithoutASystemNameShowsTheTip() throws Exception {
        // No system name has been searched yet, so the model name lookup shows the tip asking for
        // an analysis system and is cancelled.
        Runner runner = open("periodmanagement.json", "[{\"filterF7\": \"analysismodel.name\"}]");
        assertTrue(log(runner).endsWith("tip: 请选择分析体系。\n[pa_periodmanagement list] filterF7 analysismodel.name: cancelled"));
    }

    @Test
    void listOperationsOpenTheDialogWithTheListFilter() throws Exception {
        // The dialog's parameters carry the operation key plus the list's current system and model
        // as strings. The system is still the default 2, and the model is the 11 just searched.
        Runner runner = open("periodmanagement.json", """
                [{"search": {"analysismodel.id": ["11"]}}, {"item": "closeperiod", "toolbar": "_toolbar_"}]""");
        assertTrue(log(runner).contains("showForm pa_periodctrl {\"optkey\":\"closeperiod\",\"system\":\"2\",\"model\":\"11\"}"));
    }

    @Test
    void dialogTakesTheListValuesAndNarrowsThePeriodLookups() throws Exception {
        Runner runner = open("periodmanagement.json", """
                [{"item": "openperiod", "toolbar": "_toolbar_"}, {"f7": "openperiod", "on": "pa_periodctrl"}]""");
        // `find` returns the dialog's own view. Its model was filled from the list defaults 12 and
        // 2, and its log shows the title, the hidden `closeperiod` field and the period lookup
        // narrowed to period type 1.
        FormView dialog = runner.find("pa_periodctrl");
        assertEquals(12L, ((DynamicObject) dialog.getModel().getValue("analysismodel")).getPkValue());
        assertEquals(2L, ((DynamicObject) dialog.getModel().getValue("analysissystem")).getPkValue());
        // 103 is an adjusting period, 201 of another period type
        assertEquals(List.of("setFormTitle 打开期间", "setVisible false [closeperiod]",
                "f7 openperiod: bd_period [periodtype = 1, isadjustperiod = 0] -> [101, 102]"), dialog.getLog());
    }

    @Test
    void periodCtrlOpensThePeriodForTheModelsOrgsAndTheListShowsItsMessage() throws Exception {
        // Opening period 102 for model 12 adds it to both of that model's records, 1001 and 1002,
        // and leaves 1003 empty. That is why the list message counts 2 organizations before it
        // refreshes.
        Runner runner = open("periodmanagement.json", """
                [{"item": "openperiod", "toolbar": "_toolbar_"}, {"set": "openperiod", "value": 102, "on": "pa_periodctrl"},
                 {"operate": "periodctrl", "on": "pa_periodctrl"}]""");
        assertEquals(List.of(101L, 102L), openPeriods(1001));
        assertEquals(List.of(101L, 102L), openPeriods(1002));
        assertEquals(List.of(), openPeriods(1003));
        assertTrue(log(runner).endsWith("""
                [pa_periodctrl] close
                [pa_periodmanagement list] success: 已打开期间“2024年2期”，组织2个。
                [pa_periodmanagement list] refresh
                [pa_periodmanagement list] operate refresh: success"""));
    }

    @Test
    void newVersionModelIsRefusedAndClosingTheDialogLeavesTheList() throws Exception {
        // Model 16 is refused with a tip and the operation is cancelled. The final `return` step
        // then closes the dialog, and record 1004 keeps both of its periods.
        Runner runner = open("periodctrl.json", """
                [{"search": {"analysismodel.id": ["16"]}}, {"item": "closeperiod", "toolbar": "_toolbar_"},
                 {"set": "closeperiod", "value": 201, "on": "pa_periodctrl"}, {"operate": "periodctrl", "on": "pa_periodctrl"},
                 {"return": "closeperiod", "data": null}]""");
        assertTrue(log(runner).endsWith("""
                [pa_periodctrl] tip: 分析模型“模型F”为新版本，不支持此操作。
                [pa_periodctrl] operate periodctrl: cancelled
                [pa_periodctrl] close"""));
        assertEquals(List.of(201L, 202L), openPeriods(1004));
    }

    @Test
    void closingRemovesThePeriodFromEveryOrgAndAFailedRunKeepsTheDialogOpen() throws Exception {
        // The first `periodctrl` run has no period set, so it fails with the message asking for a
        // model and period, and the dialog stays open. The second run, with 201, succeeds and
        // removes 201 from 1004 and from 1005.
        Runner runner = open("periodctrl.json", """
                [{"item": "closeperiod", "toolbar": "_toolbar_"}, {"operate": "periodctrl", "on": "pa_periodctrl"},
                 {"set": "closeperiod", "value": 201, "on": "pa_periodctrl"}, {"operate": "periodctrl", "on": "pa_periodctrl"}]""");
        String log = log(runner);
        assertTrue(log.contains("[pa_periodctrl] operate periodctrl: failed: 请选择分析模型和期间。\n[pa_periodctrl] operate periodctrl: success"));
        assertTrue(log.contains("[pa_periodmanagement list] success: 已关闭期间“2024年1季”，组织2个。"));
        assertEquals(List.of(202L), openPeriods(1004));
        assertEquals(List.of(), openPeriods(1005));
    }

    @Test
    void modelWithoutPeriodStatesFailsAndWritesNothing() throws Exception {
        // Every pa_periodmanagement row is reassigned to model 16 before loading, so the dialog's
        // model has no period states left. The operation fails, and 1004 is left unchanged.
        Runner runner = open("periodctrl.json", """
                [{"item": "openperiod", "toolbar": "_toolbar_"}, {"set": "openperiod", "value": 202, "on": "pa_periodctrl"},
                 {"operate": "periodctrl", "on": "pa_periodctrl"}]""",
                data -> data.getJSONArray("pa_periodmanagement").forEach(o -> ((JSONObject) o).put("analysismodel", 16)));
        assertTrue(log(runner).endsWith("[pa_periodctrl] operate periodctrl: failed: 分析模型“模型G”下没有组织的期间状态。"));
        assertEquals(List.of(201L, 202L), openPeriods(1004));
    }
}
