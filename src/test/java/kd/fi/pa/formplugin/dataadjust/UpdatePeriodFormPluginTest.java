/*
 * Scenario tests for the update-period dialog (form pa_updateperiod). Each test opens it from
 * updateperiod.json, sometimes after a lambda edits the scenario JSON. It then sets a target
 * period, runs the updateperiod operation, and checks three things: the OperationResult or log
 * lines, whether the dialog closed, and the stored bills. periods() and storedPeriodValues() read
 * the Store back after the operation. The assertions show that all four bills, 61 to 64, start on
 * period 71, and that only 61 to 63 have a period_p value row.
 */
package kd.fi.pa.formplugin.dataadjust;

import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.FormView;

class UpdatePeriodFormPluginTest {

    /**
     * Replaces params.billids in the scenario with the given ids; other params, such as
     * analmodelid, keep their fixture values.
     */
    static Runner dialog(Object... billIds) throws Exception {
        return open("updateperiod.json", s -> s.getJSONObject("params").put("billids", new JSONArray(List.of(billIds))));
    }

    /**
     * Does what a user does: pick the period on the model, then run the operation. The result
     * carries per-bill errors and the ids that passed.
     */
    static OperationResult updateTo(Runner runner, long period) {
        runner.getView().getModel().setValue("targetperiod", period);
        return runner.getView().invokeOperation("updateperiod");
    }

    /** Bill id -> period id of the stored bills. */
    static List<String> periods() {
        List<String> periods = new ArrayList<>();
        // Entries come in the order Store.all gives them; the assertions expect bills 61, 62, 63,
        // 64 in that order.
        for (DynamicObject bill : Store.current().all("pa_dataadjust")) {
            periods.add(bill.getPkValue() + ":" + bill.get("period_id"));
        }
        return periods;
    }

    static List<String> storedPeriodValues() {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : Store.current().all("pa_dataadjust_after")) {
            // Only the period_p field-value rows count here. The tests check that these change in
            // step with each bill's period_id.
            if ("period_p".equals(row.getString("fieldkey"))) {
                values.add(row.get("billid") + ":" + row.get("fieldvalue"));
            }
        }
        return values;
    }

    /**
     * The targetperiod lookup filters on the model's period type (41) and on isadjustperiod = 0,
     * which leaves 71 and 72. With analmodelid removed, the filter list is empty and all four
     * periods appear.
     */
    @Test
    void theTargetPeriodLookupKeepsTheModelsNonAdjustingPeriods() throws Exception {
        Runner runner = dialog(61);
        assertEquals(List.of("[pa_updateperiod] f7 targetperiod: bd_period [periodtype = 41, isadjustperiod = 0] -> [71, 72]"),
                play(runner, "{\"f7\": \"targetperiod\"}"));
        Runner noModel = open("updateperiod.json", s -> s.getJSONObject("params").remove("analmodelid"));
        assertTrue(play(noModel, "{\"f7\": \"targetperiod\"}").get(0).endsWith("[] -> [71, 72, 73, 74]"));
    }

    @Test
    void billsThatAllPassMoveInOneBatchAndTheDialogCloses() throws Exception {
        Runner runner = dialog(61);
        OperationResult result = updateTo(runner, 72);
        assertTrue(result.isSuccess());
        assertEquals(1, result.getBillCount());
        assertTrue(runner.getView().isClosed());
        assertEquals(List.of("61:72", "62:71", "63:71", "64:71"), periods());
        assertEquals(List.of("61:72", "62:71", "63:71"), storedPeriodValues());
    }

    @Test
    void refusedBillsAreReportedOneByOneAndOnlyTheOthersMove() throws Exception {
        // Of four bills, only 61 passes. 62 and 63 each get one message, prefixed with the bill
        // number. 64, which has no cards, fails without any message. Since not every bill passed,
        // the dialog stays open.
        Runner runner = dialog(61, 62, 63, 64);
        OperationResult result = updateTo(runner, 72);
        assertFalse(runner.getView().isClosed());
        assertEquals(4, result.getBillCount());
        List<String> errors = new ArrayList<>();
        result.getAllErrorInfo().forEach(e -> errors.add(e.getMessage()));
        // The errors are sorted first, so the assertion does not depend on the order in which they
        // come back.
        errors.sort(null);
        assertEquals(List.of("ADJ-002 : 调整单存在在类型为调整的卡片，不能修改期间", "ADJ-003 : 期间已关闭，不能修改期间"), errors,
                "an adjust-type card; an organization (102) whose period is closed; no cards: no message");
        assertEquals(List.of(61L), result.getSuccessPkIds());
        assertEquals(List.of("61:72", "62:71", "63:71", "64:71"), periods());
        assertEquals(List.of("61:72", "62:71", "63:71"), storedPeriodValues());
    }

    @Test
    void aBillWithNoOrganizationIsRefusedAndNonePassingOnlyTips() throws Exception {
        // Removing every org_p row leaves both bills without an organization, so neither can pass.
        Runner runner = open("updateperiod.json", s -> {
            s.getJSONObject("params").put("billids", new JSONArray(List.of(61, 62)));
            s.getJSONObject("data").getJSONArray("pa_dataadjust_after").removeIf(r -> "org_p".equals(((JSONObject) r).getString("fieldkey")));
        });
        runner.getView().getModel().setValue("targetperiod", 71L);
        // Driven through play, the operation still logs success; the user is only told through a
        // tip line that no selected bill could be updated.
        List<String> log = play(runner, "{\"operate\": \"updateperiod\"}");
        assertEquals(List.of("[pa_updateperiod] operate updateperiod: success",
                "[pa_updateperiod] tip: 所选单据都无法更新期间，请重新选择"), log);
        assertEquals(List.of("61:71", "62:71", "63:71", "64:71"), periods());
    }

    @Test
    void aPeriodOpenedInThePeriodControlDialogLetsTheBillPass() throws Exception {
        // Period 72 is first opened through the pa_periodctrl form, on the same scenario, for
        // system 1 and model 3000000001.
        Runner ctrl = open("updateperiod.json", s -> {
            s.put("form", "pa_periodctrl");
            s.put("params", JSON.parseObject("{\"optkey\": \"openperiod\", \"system\": 1, \"model\": 3000000001}"));
        });
        play(ctrl, "{\"set\": \"openperiod\", \"value\": 72}", "{\"operate\": \"periodctrl\"}");
        // The dialog is built directly with FormView, and its custom params carry the model id and
        // bill list. Bill 63, refused in the earlier test because its organization's period was
        // closed, now passes and the dialog closes.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pa_updateperiod");
        p.setCustomParam("analmodelid", 3000000001L);
        p.setCustomParam("billids", List.of(63L));
        FormView dialog = FormView.create(p, null);
        dialog.open();
        dialog.getModel().setValue("targetperiod", 72L);
        assertTrue(dialog.invokeOperation("updateperiod").isSuccess());
        assertTrue(dialog.isClosed(), "both organizations of ADJ-003 have 72 open now");
        assertEquals(List.of("61:71", "62:71", "63:72", "64:71"), periods());
    }

    @Test
    void withoutBillIdsNothingHappens() throws Exception {
        // With params.billids removed, the log holds only the success line, with no tip, and no
        // bill's period changes.
        Runner runner = open("updateperiod.json", s -> s.getJSONObject("params").remove("billids"));
        assertEquals(List.of("[pa_updateperiod] operate updateperiod: success"), play(runner, "{\"set\": \"targetperiod\", \"value\": 72}", "{\"operate\": \"updateperiod\"}"));
        assertEquals(List.of("61:71", "62:71", "63:71", "64:71"), periods());
    }
}
