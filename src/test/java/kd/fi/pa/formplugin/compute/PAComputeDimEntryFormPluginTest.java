/*
 * Checks the embedded dimension grid pa_computeruledimentry, which the compute rule form opens and
 * the tests reach through `runner.find`. When compute dimensions are chosen, the grid gains one
 * typed column per dimension on its view's own row type, and a saved scope fills the rows.
 * `formvalidate` requires at least one row, and new rows stop at 10,000. The toolbar exports rows
 * or a header-only template to Excel and imports a file, keeping the last row of each duplicate
 * combination and reporting bad rows by line.
 */
package kd.fi.pa.formplugin.compute;

import static kd.fi.pa.ScenarioTestHelper.downloaded;
import static kd.fi.pa.ScenarioTestHelper.has;
import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Meta;
import kd.bos.host.Runner;
import kd.bos.mvc.FormView;

/** The embedded dimension grid pa_computeruledimentry and its Excel export, template and import. */
class PAComputeDimEntryFormPluginTest {

    /**
     * Reads the row type from this view's model, which carries the columns added at run time,
     * unlike the designed type obtained through `Meta` below.
     */
    static DynamicObjectType rowType(FormView grid) {
        return ((EntryProp) grid.getModel().getDataEntityType().getProperty("show_entry")).getDynamicCollectionItemPropertyType();
    }

    @Test
    void eachComputeDimensionBecomesAColumnOfItsKind() throws Exception {
        Runner runner = open("computerule.json");
        // Five compute dimensions are chosen. The assertions show they become the customer,
        // region, planperiod, channel and project columns, each with a matching property kind.
        play(runner, "{\"set\": \"computedimension\", \"value\": [14, 15, 16, 17, 19]}");
        FormView grid = runner.find("pa_computeruledimentry");
        DynamicObjectType row = rowType(grid);
        assertEquals("bd_customer", ((BasedataProp) row.getProperty("customer")).getBaseEntityId());
        // A basedata column also gets its `_id` long property, which
        // `theGridIsFilledFromTheSavedScope` reads as `customer_id`.
        assertTrue(row.getProperty("customer_id") instanceof LongProp);
        assertEquals("bos_assistantdata_detail", ((BasedataProp) row.getProperty("region")).getBaseEntityId());
        assertEquals("bd_period", ((BasedataProp) row.getProperty("planperiod")).getBaseEntityId());
        assertEquals(2, ((ComboProp) row.getProperty("channel")).getComboItems().size());
        assertTrue(row.getProperty("project") instanceof TextProp);
        // The columns are added only to this view's type. The metadata shared by every grid keeps
        // its two designed properties.
        assertEquals(2, ((EntryProp) Meta.get("pa_computeruledimentry").getType().getProperty("show_entry")).getDynamicCollectionItemPropertyType().getProperties().size(),
                "the shared type stays as designed");
        assertTrue(grid.getControl("customer") instanceof BasedataEdit && grid.getControl("channel") instanceof ComboEdit
                && grid.getControl("project") instanceof TextEdit);
        assertEquals(5, ((Container) grid.getControl("show_entry")).getItems().size());
        // The last createGridColumns entry is the one for the rebuilt grid. Its column list holds
        // `seq` plus each dimension key.
        String columns = runner.getLog().stream().filter(l -> l.contains("createGridColumns")).reduce((a, b) -> b).get();
        for (String key : new String[]{"\"seq\"", "\"customer\"", "\"region\"", "\"channel\"", "\"project\"", "\"planperiod\""}) {
            assertTrue(columns.contains("\"dataIndex\":" + key), key);
        }
        // The region lookup on row 0 is narrowed to assistant data group 51.
        assertEquals(List.of("[pa_computeruledimentry] f7 region: bos_assistantdata_detail [group = 51] -> [61, 62]"),
                play(runner, "{\"on\": \"pa_computeruledimentry\", \"f7\": \"region\", \"row\": 0}"));
    }

    @Test
    void theGridIsFilledFromTheSavedScope() throws Exception {
        Runner runner = open("computerule_edit.json");
        AbstractFormDataModel model = (AbstractFormDataModel) runner.find("pa_computeruledimentry").getModel();
        // The saved scope of the edit scenario fills three rows. Row 1 holds customer 72, shown as
        // C02, and channel `2`.
        assertEquals(3, model.getEntryRowCount("show_entry"));
        assertEquals(72L, model.getValue("customer_id", 1));
        assertEquals("C02", model.getEntryRowEntity("show_entry", 1).getDynamicObject("customer").getString("number"));
        assertEquals("2", model.getValue("channel", 1));
    }

    @Test
    void validationNeedsRowsAndNewRowsStopAtTenThousand() throws Exception {
        Runner runner = open("computerule.json");
        play(runner, "{\"set\": \"computedimension\", \"value\": [17]}");
        FormView grid = runner.find("pa_computeruledimentry");
        // No row has been added yet, so validation fails with the empty-scope message.
        OperationResult result = grid.invokeOperation("formvalidate");
        assertFalse(result.isSuccess());
        assertEquals("计算范围不能为空。", result.getMessage());
        // With 10,000 rows created directly, the `newentry` operation is refused with a tip, and
        // the count stays at 10,000.
        grid.getModel().batchCreateNewEntryRow("show_entry", 10000);
        assertTrue(has(play(runner, "{\"on\": \"pa_computeruledimentry\", \"operate\": \"newentry\"}"), "tip: 分录最多只允许添加1万行。"));
        assertEquals(10000, grid.getModel().getEntryRowCount("show_entry"));
    }

    @Test
    void exportWritesTheSelectedOrAllRowsAndTheTemplateOnlyTheHeader() throws Exception {
        Runner runner = open("computerule_excel.json");
        String export = "{\"on\": \"pa_computeruledimentry\", \"item\": \"exportentry\", \"toolbar\": \"tbmain\"}";
        // Each export has a row of field keys, a row of captions and then one row per grid row.
        // The third row of the grid repeats the first.
        assertEquals(List.of(List.of("customer.number", "channel"), List.of("客户", "渠道"), List.of("C01", "1"), List.of("C02", "2"),
                List.of("C01", "1")), downloaded(play(runner, export)));
        ((EntryGrid) runner.find("pa_computeruledimentry").getControl("show_entry")).selectRows(1);
        // With row 1 selected, only that row follows the two header rows.
        assertEquals(List.of("C02", "2"), downloaded(play(runner, export)).get(2));
        // The template holds only the two header rows.
        assertEquals(2, downloaded(play(runner, "{\"on\": \"pa_computeruledimentry\", \"item\": \"downtemplate\", \"toolbar\": \"tbmain\"}")).size());
    }

    @Test
    void importKeepsTheLastRowOfEachCombinationAndReportsTheBadRows() throws Exception {
        Runner runner = open("computerule_excel.json");
        List<String> log = play(runner, "{\"on\": \"pa_computeruledimentry\", \"upload\": \"computerule_dims.xlsx\", \"control\": \"tbmain\"}");
        FormView grid = runner.find("pa_computeruledimentry");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getModel().getEntryRowCount("show_entry"); i++) {
            rows.add(grid.getModel().getValue("customer_id", i) + "/" + grid.getModel().getValue("channel", i));
        }
        // the grid's 71/1 twice and 72/2, the file's 72/2 and 71/2 twice: the last of each stays
        assertEquals(List.of("71/1", "72/2", "71/2"), rows);
        assertTrue(has(log, "message: 导入成功2条，失败2条。存在导入异常数据。\n第6行：“客户”编码“C09”不存在。\n第7行：“渠道”不能为空。"));
    }

    @Test
    void withoutComputeDimensionsTheExcelActionsAskForThem() throws Exception {
        // `computerule.json` starts with no compute dimensions, so both export and import show the
        // tip, and neither a download nor an import result appears.
        Runner runner = open("computerule.json");
        List<String> log = play(runner, "{\"on\": \"pa_computeruledimentry\", \"item\": \"exportentry\", \"toolbar\": \"tbmain\"}",
                "{\"on\": \"pa_computeruledimentry\", \"upload\": \"computerule_dims.xlsx\", \"control\": \"tbmain\"}");
        assertEquals(2, log.stream().filter(l -> l.endsWith("tip: 请输入“计算维度”。")).count());
        assertFalse(has(log, "download") || has(log, "导入成功"));
    }
}
