// Stand-in for the host platform's ExportWriterFormat: the layout of an exported sheet, its name and column titles.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private String sheetName;
    private final List<String> titles = new ArrayList<>();

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<String> getTitles() {
        return titles;
    }
}
