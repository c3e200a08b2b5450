// Stand-in for the host platform's SubEntryGrid: the grid of a sub-entry.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        log("setCellStyle " + key + " " + styles);
    }
}
