/*
 * Tests the Excel import and export of data adjustment bills. Import goes through the
 * pa_excelimport child form: play downloads its template and uploads files to it, and the results
 * land in the selected card's afteradjustentry rows. Export goes through the exportbilldata
 * operation or through PADataAdjustHelper.exportAdjustBill, and downloaded reads the produced
 * sheet back as rows of strings. Upload files are built at run time with Apache POI in a JUnit
 * temporary directory.
 */
package kd.fi.pa.formplugin.dataadjust;

import static kd.fi.pa.ScenarioTestHelper.downloaded;
import static kd.fi.pa.ScenarioTestHelper.has;
import static kd.fi.pa.ScenarioTestHelper.open;
import static kd.fi.pa.ScenarioTestHelper.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Runner;

class PADataAdjustExcelTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so generated workbooks do
     * not outlive the test.
     */
    @TempDir
    Path dir;

    /** A sheet in the template's layout: the key row, the title row, then the rows. */
    Path sheet(List<List<String>> rows) throws Exception {
        // The file name differs only by row count, which is enough here because no test builds two
        // sheets of the same size.
        Path file = dir.resolve("after" + rows.size() + ".xlsx");
        // Every cell is written as a string, so amounts and quantities reach the importer as text.
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /**
     * Opens the import form from the after-rows toolbar item, then uploads the file to its
     * tbupload control; backslashes become forward slashes so that a Windows path does not put
     * escape sequences into the JSON string.
     */
    static List<String> upload(Runner runner, Path file) {
        return play(runner, "{\"item\": \"advimpafter\", \"toolbar\": \"advcontoolbarap3\"}",
                "{\"upload\": \"" + file.toString().replace("\\", "/") + "\", \"control\": \"tbupload\", \"on\": \"pa_excelimport\"}");
    }

    /**
     * Renders each after row as its customer_p id and amount_p joined by a colon, for example
     * 71:90, so a whole entry compares with one list.
     */
    static List<String> afterRows(Runner runner) {
        return runner.getView().getModel().getEntryEntity("afteradjustentry").stream()
                .map(r -> r.getLong("customer_p") + ":" + r.get("amount_p")).collect(Collectors.toList());
    }

    @Test
    void theTemplateComesFilledWithTheCardAndAnEditedCopyReplacesItsAfterRows() throws Exception {
        Runner runner = open("dataadjust_import.json");
        // Selecting card 0 first makes the import work on that card's after rows.
        play(runner, "{\"rowClick\": \"summaryentry\", \"row\": 0}", "{\"item\": \"advimpafter\", \"toolbar\": \"advcontoolbarap3\"}");
        // Row 0 of the template is the key row and row 2 the first data row; that row already
        // holds the card's current after row, with an empty month.
        List<List<String>> template = downloaded(play(runner, "{\"click\": \"btndownload\", \"on\": \"pa_excelimport\"}"));
        assertEquals(List.of("org", "month", "customer", "amount", "qty"), template.get(0));
        assertEquals(List.of("O100", "", "C72", "130", "0"), template.get(2));
        // The copy overwrites that row and appends a second one; afterwards only these two rows
        // remain, so an upload replaces the after rows rather than adding to them.
        List<List<String>> edited = new ArrayList<>(template);
        edited.set(2, List.of("O100", "2024-01", "C71", "90", "1"));
        edited.add(List.of("O101", "2024-01", "C73", "5", "2"));
        play(runner, "{\"upload\": \"" + sheet(edited).toString().replace("\\", "/") + "\", \"control\": \"tbupload\", \"on\": \"pa_excelimport\"}");
        assertEquals(List.of("71:90", "73:5"), afterRows(runner));
        // The month text in the sheet is stored as period pk 201 on the second row.
        assertEquals(201L, runner.getView().getModel().getEntryEntity("afteradjustentry").get(1).getLong("month_p"));
        // The result form reports two rows read, two succeeded and no errors.
        assertTrue(has(runner.getLog(), "showForm pa_uploadres {\"tip\":\"共2条数据，成功2条，失败0条。\",\"errors\":[]}"));
    }

    @Test
    void rowsOfAnotherPeriodForbiddenOrUnknownMembersOrNoMeasureRefuseTheWholeFile() throws Exception {
        Runner runner = open("dataadjust_import.json");
        play(runner, "{\"rowClick\": \"summaryentry\", \"row\": 0}");
        // Each error names its sheet row: a period mismatch, a member without permission, an
        // unknown code and an empty amount. Because the file is refused as a whole, the card keeps
        // its single original after row.
        List<String> log = upload(runner, Path.of("scenarios", "dataadjust_after_bad.xlsx").toAbsolutePath());
        assertTrue(has(log, "\"errors\":[\"第3行：期间与调整单基本信息期间不一致。\",\"第4行：该用户没有客户维度的C72的权限。\","
                + "\"第5行：“客户”编码“C99”不存在。\",\"第6行：“金额”不能为空。\"]"));
        assertEquals(List.of("72:130"), afterRows(runner));
    }

    @Test
    void anEmptyFileAndOneOfMoreThanAThousandRowsAreRefused() throws Exception {
        Runner runner = open("dataadjust_import.json");
        play(runner, "{\"rowClick\": \"summaryentry\", \"row\": 0}");
        // This sheet has only the key row and the title row, which the importer treats as no data.
        List<List<String>> rows = new ArrayList<>(List.of(List.of("org", "month", "customer", "amount", "qty"), List.of("组织", "期间", "客户", "金额", "数量")));
        assertTrue(has(upload(runner, sheet(rows)), "tip: 文件数据内容不能为空。"));
        // 1001 data rows are one over the 1000-row limit; neither refused upload changes the card.
        for (int i = 0; i < 1001; i++) {
            rows.add(List.of("O100", "2024-01", "C71", "1", "1"));
        }
        assertTrue(has(upload(runner, sheet(rows)), "tip: 单次上传最大数量不能超过1000条。"));
        assertEquals(List.of("72:130"), afterRows(runner));
    }

    @Test
    void theWholeBillExportsItsHeadEachCardAndItsBeforeAndAfterRows() throws Exception {
        Runner runner = open("dataadjust_export.json");
        // The export starts with a row naming the system and the model, then a title row of 17
        // columns, then one row per before or after entry row; each of these repeats the bill
        // number, org and card title, so this bill has four entry rows across two cards.
        List<List<String>> rows = downloaded(play(runner, "{\"operate\": \"exportbilldata\"}"));
        assertEquals(List.of("analysissystem：体系一", "analysismodel：模型一"), rows.get(0));
        assertEquals(17, rows.get(1).size());
        assertEquals(List.of("TZ001", "O100", "总部", "", "", "", "卡片一", "金额调整", "beforeadjustentry", "O100", "总部", "2024-01", "2024年1期",
                "C71", "客户甲", "100", "0"), rows.get(2));
        // Column 6 holds the card title, 8 the entry name, 9 the org, 13 the customer and 15 the
        // amount.
        assertEquals(List.of("卡片一", "afteradjustentry", "C72", "130"), List.of(rows.get(4).get(6), rows.get(4).get(8), rows.get(4).get(13), rows.get(4).get(15)));
        assertEquals(List.of("卡片二", "afteradjustentry", "O101", "20"), List.of(rows.get(5).get(6), rows.get(5).get(8), rows.get(5).get(9), rows.get(5).get(15)));
        assertEquals(6, rows.size());
    }

    @Test
    void storedBillsExportTogetherByTheirIds() throws Exception {
        // The Runner is discarded; open only sets up the scenario before the static helper runs.
        open("dataadjust_export.json");
        // The helper exports the stored bills by id without a view and returns a URL, which is
        // wrapped as a download log line so that downloaded can read it.
        String url = PADataAdjustHelper.exportAdjustBill("pa_dataadjust", List.of(501L, 502L));
        List<List<String>> rows = downloaded(List.of("download " + url));
        // The data rows begin at index 2: four rows of TZ001 come before the single TZ002 row, so
        // the rows of one bill are not interleaved with another's.
        assertEquals(List.of("TZ001", "TZ001", "TZ001", "TZ001", "TZ002"), rows.subList(2, rows.size()).stream().map(r -> r.get(0)).collect(Collectors.toList()));
        assertEquals(List.of("卡片三", "afteradjustentry", "O100", "7"), List.of(rows.get(6).get(6), rows.get(6).get(8), rows.get(6).get(9), rows.get(6).get(15)));
    }
}
