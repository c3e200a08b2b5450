/*
 * Checks the compute rule form and its condition rows, using the computerule scenarios. When
 * opened from a business rule, it prefills fields, disables or hides panels, and narrows the
 * index, account, measure and dimension lookups. Saving validates the embedded grid, refuses
 * duplicate combinations and more than 10,000 rows, and stores the scope as JSON in
 * `computedimensionscope_tag`. Changing the compute dimensions or the condition switch asks for
 * confirmation and clears only on Yes, and each condition row's value comes back from a list, text
 * or enum picker depending on its dimension.
 */
package kd.fi.pa.formplugin.compute;

import static kd.fi.pa.ScenarioTestHelper.has;
import static kd.fi.pa.ScenarioTestHelper.last;
import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.FormView;

/** The compute rule form and its condition rows (scenarios computerule*.json). */
class PAComputeFormPluginTest {

    /**
     * The key of the embedded grid form that `find` looks up.
     */
    static String grid = "pa_computeruledimentry";

    @Test
    void openedFromABusinessRuleItPrefillsAndNarrowsItsLookups() throws Exception {
        Runner runner = open("computerule.json");
        IDataModel model = runner.getView().getModel();
        assertEquals("计算规则一", model.getValue("name"));
        assertEquals("bd_accountview", model.getValue("accountclasstype"));
        // The form opens with the scope panels disabled and the title and base info panels hidden.
        assertTrue(has(runner.getLog(), "setEnable false [fieldsetpanelap, dimscopeap, conditionscopeap]"));
        assertTrue(has(runner.getLog(), "setVisible false [titleapanel, fs_baseinfo]"));
        List<String> log = play(runner, "{\"f7\": \"computeindex\"}", "{\"f7\": \"resultaccount\"}", "{\"f7\": \"resultmeasure\"}",
                "{\"set\": \"computedimension\", \"value\": [14]}", "{\"f7\": \"computedimension\"}");
        // The index lookup is narrowed to system 1, the result account lookup to chart 31, and the
        // measure lookup to measure 21.
        assertTrue(has(log, "f7 computeindex: pa_fasindex [system = 1] -> [101]"));
        assertTrue(has(log, "f7 resultaccount: bd_accountview [accounttable = 31] -> [41, 42]"));
        assertTrue(has(log, "f7 resultmeasure: pa_measure [id in [21]] -> [21]"));
        // Dimension 14, already chosen, is missing from the compute dimension lookup along with
        // the date, period and account dimensions.
        assertTrue(last(log).endsWith("-> [11, 15, 16, 17, 19]"), "the date, period, account and chosen dimensions are left out");
    }

    @Test
    void theAccountClassTypeFollowsTheModelAndAnEmptyChartOfAccountsStopsTheLookup() throws Exception {
        Runner runner = open("computerule.json");
        // Clearing `accountclasstype` and then choosing model 6 fills it again with
        // bd_accountview. Model 6 has an empty chart of accounts, so the result account lookup is
        // cancelled with a tip.
        play(runner, "{\"set\": \"accountclasstype\", \"value\": \"\"}", "{\"set\": \"analysismodel\", \"value\": 6}");
        assertEquals("bd_accountview", runner.getView().getModel().getValue("accountclasstype"));
        List<String> log = play(runner, "{\"f7\": \"resultaccount\"}");
        assertTrue(has(log, "tip: 分析模型的科目表为空。") && has(log, "f7 resultaccount: cancelled"));
    }

    @Test
    void saveValidatesTheGridAndStoresTheScopeAsJson() throws Exception {
        Runner runner = open("computerule.json");
        List<String> log = play(runner, "{\"set\": \"computedimension\", \"value\": [14, 16]}", "{\"on\": \"pa_computeruledimentry\", \"operate\": \"newentry\"}",
                "{\"on\": \"pa_computeruledimentry\", \"set\": \"customer\", \"value\": 72, \"row\": 0}", "{\"operate\": \"save\"}");
        // Row 1 has a customer but no channel, so the save is cancelled with that row's message.
        assertTrue(last(log).endsWith("operate save: cancelled: 第1行：请填写“渠道”。"));
        play(runner, "{\"on\": \"pa_computeruledimentry\", \"set\": \"channel\", \"value\": \"2\", \"row\": 0}", "{\"operate\": \"save\"}");
        String tag = Store.current().all("pa_computerule").get(0).getString("computedimensionscope_tag");
        // The scope keeps one list per column, plus a `.number` list for the basedata customer
        // column.
        assertEquals("{\"customer\":[72],\"customer.number\":[\"C02\"],\"channel\":[\"2\"]}", tag);
    }

    @Test
    void duplicateCombinationsAreRefusedWithTheirRows() throws Exception {
        // The five stored rows are 71/1, 72/2, 71/1, 72/2 and 71/2. Rows 1 and 3 repeat, rows 2
        // and 4 repeat, and row 5 is unique.
        Runner runner = open("computerule_edit.json", s -> s.getJSONObject("data").getJSONArray("pa_computerule").getJSONObject(0)
                .put("computedimensionscope_tag", "{\"customer\":[71,72,71,72,71],\"channel\":[\"1\",\"2\",\"1\",\"2\",\"2\"]}"));
        String line = last(play(runner, "{\"operate\": \"submit\"}"));
        assertTrue(line.contains("第“1、3”行维度组合重复，请更改。") && line.contains("第“2、4”行维度组合重复，请更改。"), line);
        // The refused submit leaves record 202's stored scope as it was.
        assertTrue(Store.current().load("pa_computerule", 202).getString("computedimensionscope_tag").contains("[71,72,71,72,71]"));
    }

    @Test
    void moreThanTenThousandRowsAreRefused() throws Exception {
        List<String> projects = new ArrayList<>();
        // The loop runs from 0 to 10,000 inclusive, so it builds 10,001 project values, one more
        // than the limit.
        for (int i = 0; i <= 10000; i++) {
            projects.add("P" + i);
        }
        Runner runner = open("computerule_edit.json", s -> s.getJSONObject("data").getJSONArray("pa_computerule").getJSONObject(0)
                .fluentPut("computedimension", List.of(17)).put("computedimensionscope_tag", JSON.toJSONString(Map.of("project", projects))));
        assertTrue(last(play(runner, "{\"operate\": \"save\"}")).endsWith("operate save: cancelled: 分录最多只允许添加1万行。"));
    }

    @Test
    void changingTheComputeDimensionsAsksEachTimeAndRebuildsTheGridOnYes() throws Exception {
        Runner runner = open("computerule_edit.json");
        IDataModel model = runner.getView().getModel();
        // Answering No restores `[14,16]` and keeps the three rows.
        play(runner, "{\"set\": \"computedimension\", \"value\": [14]}", "{\"confirm\": \"computedimension\", \"result\": \"No\"}");
        assertEquals("[14,16]", JSON.toJSONString(Runner.plain(model.getValue("computedimension"))));
        assertEquals(3, runner.find(grid).getModel().getEntryRowCount("show_entry"));
        // after a No the next change asks again
        play(runner, "{\"set\": \"computedimension\", \"value\": [14, 17]}", "{\"confirm\": \"computedimension\", \"result\": \"Yes\"}");
        // Answering Yes reopens the grid with the new dimension keys, no rows and a null scope
        // tag.
        FormView rebuilt = runner.find(grid);
        assertEquals(List.of("customer", "project"), rebuilt.getFormShowParameter().getCustomParam("computedimension"));
        assertEquals(0, rebuilt.getModel().getEntryRowCount("show_entry"));
        assertNull(model.getValue("computedimensionscope_tag"));
        // clearing every dimension and answering Yes leaves an empty grid
        assertFalse(has(play(runner, "{\"on\": \"pa_computeruledimentry\", \"operate\": \"newentry\"}", "{\"set\": \"computedimension\", \"value\": []}",
                "{\"confirm\": \"computedimension\", \"result\": \"Yes\"}"), "exception"));
        assertEquals(Collections.emptyList(), runner.find(grid).getFormShowParameter().getCustomParam("computedimension"));
    }

    @Test
    void switchingTheConditionScopeAsksAndClearsOnlyOnYes() throws Exception {
        Runner runner = open("computerule_condition.json");
        IDataModel model = runner.getView().getModel();
        // Answering No puts the switch back to true and keeps all five condition rows. Answering
        // Yes clears them, and the grid is reopened with no dimensions.
        play(runner, "{\"set\": \"isconditionscope\", \"value\": false}", "{\"confirm\": \"isconditionscope\", \"result\": \"No\"}");
        assertEquals(true, model.getValue("isconditionscope"));
        assertEquals(5, model.getEntryRowCount("conditiondimentry"));
        play(runner, "{\"set\": \"isconditionscope\", \"value\": false}", "{\"confirm\": \"isconditionscope\", \"result\": \"Yes\"}");
        assertEquals(0, model.getEntryRowCount("conditiondimentry"));
        assertTrue(has(runner.getLog(), "showForm pa_computeruledimentry {\"analysismodel\":5,\"computedimension\":[]}"));
    }

    @Test
    void conditionValuesComeBackFromTheListTextAndEnumPickers() throws Exception {
        Runner runner = open("computerule_condition.json");
        IDataModel model = runner.getView().getModel();
        // Each row's dimension picks its own picker. Row 0 uses the customer list, row 1 the
        // region assistant data, row 2 an enum dialog returning title and value, row 3 free text
        // returned by `otherCallBack`, and row 4 has no dimension.
        List<String> log = play(runner, "{\"rowClick\": \"conditiondimentry\", \"row\": 0}", "{\"click\": \"condimvalue\"}",
            "{\"select\": [71, 72], \"on\": \"bd_customer\"}", "{\"return\": \"bosAssCallBack\"}",
            "{\"rowClick\": \"conditiondimentry\", \"row\": 1}", "{\"click\": \"condimvalue\"}",
            "{\"rowClick\": \"conditiondimentry\", \"row\": 2}", "{\"click\": \"condimvalue\"}",
            "{\"return\": \"senderdimensioninfo\", \"data\": \"{\\\"title\\\":\\\"线上,线下\\\",\\\"value\\\":\\\"1,2\\\"}\"}",
            "{\"rowClick\": \"conditiondimentry\", \"row\": 3}", "{\"click\": \"condimvalue\"}",
            "{\"return\": \"otherCallBack\", \"data\": \"P1\\n P2\"}",
            "{\"rowClick\": \"conditiondimentry\", \"row\": 4}", "{\"click\": \"condimvalue\"}");
        // The customer lookup opens with 71 preselected from the row's stored tag. The two
        // customers returned then fill both names and a tag with ids and numbers.
        assertTrue(has(log, "lookup bd_customer [] selected [71]"));
        assertTrue(has(log, "lookup bos_assistantdata_detail [enable = 1 and (status = C) and (group.number = REGION)] selected null"));
        assertEquals("客户甲,客户乙", model.getValue("condimvalue", 0));
        assertEquals(JSON.parse("{\"id\":[71,72],\"number\":[\"C01\",\"C02\"]}"), JSON.parse((String) model.getValue("condimensiontext_tag", 0)));
        assertEquals("线上,线下", model.getValue("condimvalue", 2));
        assertEquals("{\"id\":[\"1\",\"2\"]}", model.getValue("condimensiontext_tag", 2));
        // The text `P1\n P2` is split per line and trimmed into two ids.
        assertEquals("{\"id\":[\"P1\",\"P2\"]}", model.getValue("condimensiontext_tag", 3));
        // The row without a dimension only gets the tip asking for a dimension first.
        assertTrue(has(log, "tip: 请先选择维度。"));
    }

    @Test
    void aNewDimensionOnARowClearsThatRowsValuesAndNoOtherRows() throws Exception {
        Runner runner = open("computerule_condition.json");
        IDataModel model = runner.getView().getModel();
        play(runner, "{\"rowClick\": \"conditiondimentry\", \"row\": 0}");
        model.setValue("condimvalue", "P1", 3);
        model.setValue("condimensiontext_tag", "{\"id\":[\"P1\"]}", 3);
        // a batch fill changes row 3 while row 0 has the focus
        model.setValue("condimension", 16, 3);
        assertNull(model.getValue("condimvalue", 3));
        assertNull(model.getValue("condimensiontext_tag", 3));
        assertEquals("{\"id\":[71],\"number\":[\"C01\"]}", model.getValue("condimensiontext_tag", 0));
    }
}
