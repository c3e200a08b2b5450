// Stand-in for the host platform's AbstractGrid: a grid of entry rows; its state gives the focused and the selected rows.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends kd.bos.form.container.Container {
    public abstract void addRowClickListener(RowClickEventListener listener);

    public abstract void selectRows(int row);

    public abstract int[] getSelectRows();

    public GridState getEntryState() {
        return new GridState();
    }

    /** The grid's state: the focused row is the model's current row of the entry. */
    public class GridState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(key);
        }

        public void setFocusRow(int row) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }

        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }
}
