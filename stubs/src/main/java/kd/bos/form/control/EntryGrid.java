// Stand-in for the host platform's EntryGrid: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends kd.bos.form.container.Container {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
        log("selectRows " + key + " " + java.util.Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public String getEntryKey() {
        return key;
    }

    public GridState getEntryState() {
        return new GridState();
    }

    /** The grid's state: its focused row is the entry's current row in the form's model (-1 when none). */
    public class GridState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(key);
        }
    }
}
