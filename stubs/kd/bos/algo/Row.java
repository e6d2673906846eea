// Stand-in for the Kingdee BOS platform: one row of a data set, a bill with one of its entry rows.
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject bill;
    private final DynamicObject entryRow;
    private final String entry;

    public Row(DynamicObject bill, DynamicObject entryRow, String entry) {
        this.bill = bill;
        this.entryRow = entryRow;
        this.entry = entry;
    }

    public Object get(String field) {
        if (entry != null && field.startsWith(entry + ".")) {
            return entryRow.get(field.substring(entry.length() + 1));
        }
        return bill.get(field);
    }

    /** The text of the value, a reference's id; null when unset. */
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null
                : String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
