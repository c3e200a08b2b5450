/*
 * Scenario tests for the pa_dataadjust bill form. They cover head defaults, adjustment cards in
 * summaryentry, the before and after rows under a card, the three totals, saving and reopening,
 * switching the analysis model and the after-row lookups. Each test opens a scenario JSON, replays
 * actions through play, then checks log lines with has and values in the model or in the Store. A
 * card is added by clicking an add label and returning the summaryEntryViewClose result that card
 * builds, and tests select a card by a row click before acting on its rows. Row and card limits
 * are reached by creating entry rows directly through the model instead of through the UI.
 */
package kd.fi.pa.formplugin.dataadjust;

import static kd.fi.pa.ScenarioTestHelper.has;
import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.FormView;

class PADataadjustBizformPluginTest {

    /**
     * Builds the close result of the card dialog: index -1 appends a new card, and an existing
     * index, as in card(0, ...), edits that card in place.
     */
    static String card(int index, String title, String type) {
        return "{\"return\": \"summaryEntryViewClose\", \"data\": {\"summaryIndex\": " + index + ", \"adjtitle\": \"" + title
                + "\", \"adjtype\": \"" + type + "\"}}";
    }

    static IDataModel model(Runner runner) {
        return runner.getView().getModel();
    }

    static DynamicObjectCollection rows(Runner runner, String entry) {
        return model(runner).getEntryEntity(entry);
    }

    @Test
    void newBillTakesHeadTypeMeasuresAndACardOfTheFailedCheckData() throws Exception {
        // Opening a new bill fills the measure combo with amount and qty, defaults it to amount,
        // and presets the period and adjustment type with the pks checked below.
        Runner runner = open("dataadjust_new.json");
        List<String> log = runner.getLog();
        assertTrue(has(log, "setComboItems accuitems [amount=金额, qty=数量]"));
        assertFalse(has(log, "[deladjentry]"));
        assertEquals("amount", model(runner).getValue("accuitems"));
        assertEquals(201L, ((DynamicObject) model(runner).getValue("period")).getPkValue());
        assertEquals(8100000001L, ((DynamicObject) model(runner).getValue("dataadjusttype")).getPkValue());
        // The first card has adjtype 0, and its before rows point through originid to source rows
        // 3000000001 and 3000000002, with their amount and customer copied; each row gets its own
        // pk.
        DynamicObject card = rows(runner, "summaryentry").get(0);
        assertEquals("0", card.getString("adjtype"));
        DynamicObjectCollection before = card.getDynamicObjectCollection("beforeadjustentry");
        assertEquals(List.of(3000000001L, 3000000002L), before.stream().map(r -> r.getLong("originid")).collect(Collectors.toList()));
        assertEquals(new BigDecimal("50"), before.get(1).get("amount_b"));
        assertEquals(72L, before.get(1).getLong("customer_b"));
        assertNotEquals(before.get(0).getPkValue(), before.get(1).getPkValue());
    }

    @Test
    void cardsAreAddedEditedDeletedAndRenumbered() throws Exception {
        Runner runner = open("dataadjust_cards.json");
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"));
        List<String> log = play(runner, "{\"click\": \"addentrylable2\"}", card(-1, "二", "1"));
        // After the second card is added advconap2 is hidden; selecting card 0 shows it again and
        // sets the before-row count text, here 0.
        assertTrue(has(log, "setVisible false [advconap2]"));
        log = play(runner, "{\"rowClick\": \"summaryentry\", \"row\": 0}");
        assertTrue(has(log, "setVisible true [advconap2]") && has(log, "setText beforerowcount = 共0条"));
        // Editing opens pa_summaryentry with index 0, and the return renames only that card.
        log = play(runner, "{\"click\": \"updateadjentry\"}", card(0, "一改", "0"));
        assertTrue(has(log, "showForm pa_summaryentry {\"summaryIndex\":0"));
        assertEquals(List.of("一改", "二"), rows(runner, "summaryentry").stream().map(r -> r.getString("adjtitle")).collect(Collectors.toList()));
        // Deleting card 0 renumbers the remaining card as the first one in seqlable.
        play(runner, "{\"deleteRow\": \"summaryentry\", \"row\": 0}");
        assertEquals("第1张", model(runner).getValue("seqlable", 0));
        assertEquals("二", model(runner).getValue("adjtitle", 0));
    }

    @Test
    void theFiftyFirstCardIsRefused() throws Exception {
        Runner runner = open("dataadjust_cards.json");
        // Fifty cards already exist, so the click is refused with an error and the card dialog
        // never opens.
        model(runner).batchCreateNewEntryRow("summaryentry", 50);
        List<String> log = play(runner, "{\"click\": \"addentrylable1\"}");
        assertTrue(has(log, "error: 已达到调整单卡片容量上限，不允许新增。"));
        assertFalse(has(log, "showForm pa_summaryentry"));
    }

    @Test
    void beforeRowsComeFromTheFilteredSummaryListAndAreReplacedCopiedAndAdded() throws Exception {
        Runner runner = open("dataadjust_rows.json");
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"));
        // The logged filter shows its parts: period 201 and org 100 from the head, a customer
        // number filter, and a permitted-member rule that allows 71, 72 and 73 but excludes 72.
        // The list offers 3000000001 and 3000000006.
        List<String> log = play(runner, "{\"item\": \"advselbefore\", \"toolbar\": \"advcontoolbarap2\"}");
        assertTrue(has(log, "[1 = 1 and (month = 201) and (org = 100), customer.number in [\"C71\",\"C72\"], customer in [71, 72, 73] and (customer not in [72])]"
                + " -> [3000000001, 3000000006]"));
        // Selecting 3000000001 adds one before row; copying that row and then adding a blank row
        // leaves two after rows, the copy keeping customer 71 and amount 100 and the added row
        // getting month_p 201.
        play(runner, "{\"return\": \"advselbefore_closecallback\", \"data\": [3000000001]}", "{\"rowClick\": \"beforeadjustentry\", \"row\": 0}",
                "{\"item\": \"advcopbefore\", \"toolbar\": \"advcontoolbarap2\"}", "{\"item\": \"advaddafter\", \"toolbar\": \"advcontoolbarap3\"}");
        DynamicObjectCollection after = rows(runner, "afteradjustentry");
        assertEquals(2, after.size());
        assertEquals(71L, after.get(0).getLong("customer_p"));
        assertEquals(new BigDecimal("100"), after.get(0).get("amount_p"));
        assertEquals(201L, after.get(1).getLong("month_p"));
        // Replacing filters out rows already on the card by id, and the returned selection
        // replaces the before rows instead of being appended to them.
        log = play(runner, "{\"item\": \"advrepbefore\", \"toolbar\": \"advcontoolbarap2\"}");
        assertTrue(has(log, "id not in [3000000001]"));
        play(runner, "{\"return\": \"advrepbefore_closecallback\", \"data\": [3000000006]}");
        assertEquals(List.of(3000000006L), rows(runner, "beforeadjustentry").stream().map(r -> r.getLong("originid")).collect(Collectors.toList()));
    }

    @Test
    void addingAnAfterRowNeedsAPeriodAndRoomOnTheCard() throws Exception {
        Runner runner = open("dataadjust_rows.json");
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"));
        // With 1000 after rows the card is full, so a further add is refused and cancelled. After
        // emptying the rows and clearing the head period, the add is refused for the missing
        // period and no row appears.
        model(runner).batchCreateNewEntryRow("afteradjustentry", 1000);
        List<String> log = play(runner, "{\"item\": \"advaddafter\", \"toolbar\": \"advcontoolbarap3\"}");
        assertTrue(has(log, "error: 调整后表体行数超过1000行") && has(log, "operate advaddafter: cancelled"));
        model(runner).deleteEntryData("afteradjustentry");
        model(runner).setValue("period", null);
        log = play(runner, "{\"item\": \"advaddafter\", \"toolbar\": \"advcontoolbarap3\"}");
        assertTrue(has(log, "tip: 请先选择期间。") && has(log, "operate advaddafter: cancelled"));
        assertEquals(0, rows(runner, "afteradjustentry").size());
    }

    @Test
    void beforeRowsPastTheLimitAreRefusedOnSelectAndOnCopy() throws Exception {
        Runner runner = open("dataadjust_rows.json");
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"));
        // With 1000 before rows, selecting one more is refused and the count stays at 1000; in the
        // same way, copying into a full after entry is refused.
        model(runner).batchCreateNewEntryRow("beforeadjustentry", 1000);
        List<String> log = play(runner, "{\"item\": \"advselbefore\", \"toolbar\": \"advcontoolbarap2\"}",
                "{\"return\": \"advselbefore_closecallback\", \"data\": [3000000001]}");
        assertTrue(has(log, "error: 调整前表体行数超过1000行"));
        assertEquals(1000, rows(runner, "beforeadjustentry").size());
        model(runner).batchCreateNewEntryRow("afteradjustentry", 1000);
        log = play(runner, "{\"rowClick\": \"beforeadjustentry\", \"row\": 0}", "{\"item\": \"advcopbefore\", \"toolbar\": \"advcontoolbarap2\"}");
        assertTrue(has(log, "error: 调整后表体行数超过1000行"));
        assertEquals(1000, rows(runner, "afteradjustentry").size());
    }

    @Test
    void totalsFollowValuesAndTheMeasureAndResetWithTheLastCard() throws Exception {
        Runner runner = open("dataadjust_rows.json");
        // This builds one card with a single before row taken from source 3000000001 and one empty
        // after row.
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"), "{\"item\": \"advselbefore\", \"toolbar\": \"advcontoolbarap2\"}",
                "{\"return\": \"advselbefore_closecallback\", \"data\": [3000000001]}", "{\"item\": \"advaddafter\", \"toolbar\": \"advcontoolbarap3\"}");
        // Setting 130 on the after row gives an after total of 130 and a gap of 30, since gap =
        // after - before = 130 - 100; the row's gapadj text is also 30.
        List<String> log = play(runner, "{\"set\": \"amount_p\", \"value\": 130, \"row\": 0}");
        assertTrue(has(log, "afteradjsumlable = 130") && has(log, "gapadjsumlable = 30"));
        assertEquals("30", model(runner).getValue("gapadj", 0));
        // Switching the measure to qty recomputes all totals: before 1 and gap -1, that is an
        // after qty of 0 minus 1.
        log = play(runner, "{\"set\": \"accuitems\", \"value\": \"qty\"}");
        assertTrue(has(log, "beforeadjsumlable = 1") && has(log, "gapadjsumlable = -1"));
        // Deleting the only card resets all three totals to 0 and hides both entry panels.
        log = play(runner, "{\"deleteRow\": \"summaryentry\", \"row\": 0}");
        assertTrue(has(log, "beforeadjsumlable = 0") && has(log, "afteradjsumlable = 0") && has(log, "gapadjsumlable = 0"));
        assertTrue(has(log, "setVisible false [advconap2, advconap3]"));
    }

    @Test
    void aStoredBillReadsItsRowsBackMarksLostSourcesAndSavesItsValues() throws Exception {
        // The stored bill opens with totals of 140 before, 150 after and a gap of 10; its second
        // before row is marked unvalid.
        Runner runner = open("dataadjust_open.json");
        List<String> log = runner.getLog();
        assertTrue(has(log, "beforeadjsumlable = 140") && has(log, "afteradjsumlable = 150") && has(log, "gapadjsumlable = 10"));
        assertEquals(List.of("valid", "unvalid"), rows(runner, "beforeadjustentry").stream().map(r -> r.getString("valid")).collect(Collectors.toList()));
        assertEquals(72L, rows(runner, "afteradjustentry").get(0).getLong("customer_p"));
        log = play(runner, "{\"rowClick\": \"summaryentry\", \"row\": 0}");
        // Selecting the card colours valid rows green and unvalid rows red.
        assertTrue(has(log, "setCellStyle beforeadjustentry [valid[0]=green, valid[1]=red]"));
        play(runner, "{\"set\": \"amount_p\", \"value\": 90, \"row\": 0}", "{\"operate\": \"save\"}");
        // Saving stores one pa_dataadjust_after record per field value, keyed by subentryid and
        // fieldkey, so row 711 now holds 90 instead of 130 and before row 702 keeps its 40.
        List<String> stored = Store.current().all("pa_dataadjust_after").stream()
                .map(r -> r.getLong("subentryid") + ":" + r.getString("fieldkey") + "=" + r.getString("fieldvalue")).collect(Collectors.toList());
        assertTrue(stored.contains("711:amount_p=90") && stored.contains("702:amount_b=40") && !stored.contains("711:amount_p=130"));
    }

    @Test
    void aNewBillIsSavedUnsubmittedAndReopenedMarksItsLostSource() throws Exception {
        Runner runner = open("dataadjust_rows.json");
        play(runner, "{\"click\": \"addentrylable1\"}", card(-1, "一", "0"), "{\"item\": \"advselbefore\", \"toolbar\": \"advcontoolbarap2\"}",
                "{\"return\": \"advselbefore_closecallback\", \"data\": [3000000001, 3000000006]}", "{\"operate\": \"save\"}");
        // Deleting source 3000000006 after saving leaves its before row without a source.
        Store.current().delete("pa_m01_sum", 3000000006L);
        // The bill is reopened directly in EDIT status with ANALYSISMODELPK 5 as a custom
        // parameter, outside the scenario runner.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_dataadjust");
        parameter.setPkId(model(runner).getDataEntity().getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setCustomParams(Map.of("ANALYSISMODELPK", 5));
        FormView reopened = FormView.create(parameter, null);
        reopened.open();
        // The reopened bill still has billstatus A, and only the before row of the deleted source
        // is unvalid.
        assertEquals("A", reopened.getModel().getValue("billstatus"));
        assertEquals(List.of("valid", "unvalid"), reopened.getModel().getEntryEntity("beforeadjustentry").stream().map(r -> r.getString("valid")).collect(Collectors.toList()));
    }

    @Test
    void switchingTheModelAsksAndReopensThroughTheListOrRestores() throws Exception {
        Runner runner = open("dataadjust_switch.json");
        // Answering No keeps model 5.
        play(runner, "{\"set\": \"analysismodel\", \"value\": 6}", "{\"confirm\": \"switchanalysismodel\", \"result\": \"No\"}");
        assertEquals(5L, ((DynamicObject) model(runner).getValue("analysismodel")).getPkValue());
        // Answering Yes closes this view, and the list opens a new pa_dataadjust form, which
        // runner.find reaches; that form has model 6 and keeps period 201.
        List<String> log = play(runner, "{\"set\": \"analysismodel\", \"value\": 6}", "{\"confirm\": \"switchanalysismodel\", \"result\": \"Yes\"}");
        assertTrue(runner.getView().isClosed());
        assertTrue(has(log, "[pa_dataadjust list] showForm pa_dataadjust"));
        IDataModel reopened = runner.find("pa_dataadjust").getModel();
        assertEquals(6L, ((DynamicObject) reopened.getValue("analysismodel")).getPkValue());
        assertEquals(201L, ((DynamicObject) reopened.getValue("period")).getPkValue());
    }

    @Test
    void afterRowLookupsKeepTheDimensionGroupAndThePermittedMembers() throws Exception {
        Runner runner = open("dataadjust_open.json");
        // The after-row customer lookup filters by group 61 together with the same
        // permitted-member rule, so 72 is left out.
        List<String> log = play(runner, "{\"f7\": \"customer_p\", \"row\": 0}");
        assertTrue(has(log, "[group = 61 and (id in [71, 72, 73] and (id not in [72]))] -> [71, 73]"));
    }
}
