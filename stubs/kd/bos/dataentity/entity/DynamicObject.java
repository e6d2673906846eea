// Stand-in for the Kingdee BOS platform: a bill, basedata or entry row, its values held by property.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * The key is always the property named id here, while the platform reads whichever primary key
     * the type's metadata defines.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** A property; {@code a.b} goes through reference {@code a}, {@code x_id} is the id of reference {@code x}. */
    public Object get(String property) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            Object head = get(property.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(property.substring(dot + 1)) : null;
        }
        String reference = referenceOfId(property);
        if (reference != null) {
            DynamicObject target = (DynamicObject) values.get(reference);
            return target == null ? 0L : target.getPkValue();
        }
        if (type.getEntries().containsKey(property)) {
            return getDynamicObjectCollection(property);
        }
        return values.get(property);
    }

    /** Sets a property; a reference set by id holds the loaded basedata object (null for 0, null or none). */
    public void set(String property, Object value) {
        String reference = referenceOfId(property);
        String name = reference == null ? property : reference;
        String refEntity = type.getRefEntity(name);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = Store.get(refEntity, value);
        }
        values.put(name, value);
    }

    private String referenceOfId(String property) {
        if (!property.endsWith("_id")) {
            return null;
        }
        String reference = property.substring(0, property.length() - 3);
        return type.getRefEntity(reference) == null ? null : reference;
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    public long getLong(String property) {
        String value = getString(property);
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        return Boolean.parseBoolean(getString(property));
    }

    public BigDecimal getBigDecimal(String property) {
        String value = getString(property);
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entry) {
        return (DynamicObjectCollection) values.computeIfAbsent(entry,
                key -> new DynamicObjectCollection(type.getEntries().get(key)));
    }

    /** A copy whose references are read again from the store, as a load gives them. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((property, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else if (value instanceof DynamicObject && type.getRefEntity(property) != null) {
                copy.values.put(property, Store.get(type.getRefEntity(property), ((DynamicObject) value).getPkValue()));
            } else {
                copy.values.put(property, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
