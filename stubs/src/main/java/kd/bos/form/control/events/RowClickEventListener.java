// Stand-in for the host platform's RowClickEventListener: hears a click on a grid row.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
