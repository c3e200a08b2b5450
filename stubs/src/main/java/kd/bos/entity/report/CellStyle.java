// Stand-in for the host platform's CellStyle: the look of one cell of a grid.
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String foreColor;
    private String fieldKey;

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "]=" + foreColor;
    }
}
