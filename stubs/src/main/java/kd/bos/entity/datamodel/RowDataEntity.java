// Stand-in for the host platform's RowDataEntity: a row an entry event is about, with its place.
package kd.bos.entity.datamodel;

public class RowDataEntity {
    private final int rowIndex;
    private final int parentRowIndex;

    public RowDataEntity(int rowIndex, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
