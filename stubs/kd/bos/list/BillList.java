// Stand-in for the Kingdee BOS platform: a list of bills and the rows the user selected in it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /** The user selects rows by their bills' ids. */
    public void select(Object... ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(new ListSelectedRow(id));
        }
    }

    /** A selected row. */
    public static class ListSelectedRow {
        private final Object primaryKeyValue;

        ListSelectedRow(Object primaryKeyValue) {
            this.primaryKeyValue = primaryKeyValue;
        }

        public Object getPrimaryKeyValue() {
            return primaryKeyValue;
        }
    }
}
