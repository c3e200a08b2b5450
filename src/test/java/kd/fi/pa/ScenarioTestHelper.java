package kd.fi.pa;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Runner;

/** What the tests share: a scenario of scenarios/ opened through the runner, the lines its steps log, its downloads. */
public final class ScenarioTestHelper {

    private ScenarioTestHelper() {
    }

    public static JSONObject scenario(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("scenarios", name)));
    }

    /** Opens a scenario's form on its data, with no steps. */
    public static Runner open(String scenario) throws IOException {
        return open(scenario, s -> { });
    }

    /** Opens a scenario's form on its data; the change edits the scenario (its steps removed) first. */
    public static Runner open(String scenario, Consumer<JSONObject> change) throws IOException {
        JSONObject s = scenario(scenario);
        s.remove("steps");
        change.accept(s);
        return Runner.run(s.toJSONString(), Path.of("scenarios"), false);
    }

    /** Plays the steps and returns the log lines they wrote. */
    public static List<String> play(Runner runner, String... steps) {
        int from = runner.getLog().size();
        for (String step : steps) {
            runner.step(JSON.parseObject(step));
        }
        return new ArrayList<>(runner.getLog().subList(from, runner.getLog().size()));
    }

    public static boolean has(List<String> log, String text) {
        return log.stream().anyMatch(l -> l.contains(text));
    }

    public static String last(List<String> log) {
        return log.get(log.size() - 1);
    }

    /** One field of each row of an entry of the runner's form. */
    public static List<String> column(Runner runner, String entry, String field) {
        List<String> values = new ArrayList<>();
        runner.getView().getModel().getEntryEntity(entry).forEach(row -> values.add(row.getString(field)));
        return values;
    }

    /** The cells of the .xlsx file of the log's last download line, row by row. */
    public static List<List<String>> downloaded(List<String> log) throws IOException {
        String url = log.stream().filter(l -> l.contains("download ")).reduce((a, b) -> b).orElseThrow().replaceAll(".*download ", "");
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); Workbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
