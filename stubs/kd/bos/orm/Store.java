// Stand-in for the Kingdee BOS platform: the in-memory database, one table per entity (aliases share one).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Ids are 64-bit, above Integer.MAX_VALUE, as the host gives them. */
    private static final AtomicLong IDS = new AtomicLong(1_900_000_000_000_000_000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private Store() {
    }

    /** Empties the store (a new database). */
    public static void clear() {
        tables = new HashMap<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(DynamicObjectType.of(entity).getName(), key -> new LinkedHashMap<>());
    }

    /** A copy of the stored object, by id (a number or its text); null for 0, null or none. */
    public static DynamicObject get(String entity, Object pk) {
        String id = pk == null ? "" : pk.toString();
        DynamicObject stored = id.isEmpty() ? null : table(entity).get(Long.valueOf(id));
        return stored == null ? null : stored.copy();
    }

    /** Stores a copy, giving the object and its new entry rows their ids first. */
    public static void save(DynamicObject object) {
        giveIds(object);
        table(object.getDataEntityType().getName()).put((Long) object.getPkValue(), object.copy());
    }

    private static void giveIds(DynamicObject object) {
        if (object.getPkValue() == null || Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", IDS.incrementAndGet());
        }
        for (String entry : object.getDataEntityType().getEntries().keySet()) {
            object.getDynamicObjectCollection(entry).forEach(Store::giveIds);
        }
    }

    public static Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /**
     * The stored bills for which the filters hold, each with one of its rows of {@code entry} (null: none named):
     * {bill, row}. The conditions on another entry hold when one of its rows holds them all.
     */
    public static List<DynamicObject[]> select(String entity, QFilter[] filters, String entry) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        Map<String, List<Object[]>> byEntry = new HashMap<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            for (Object[] condition : filter.getConditions()) {
                String property = (String) condition[0];
                int dot = property.indexOf('.');
                String first = dot > 0 ? property.substring(0, dot) : "";
                String owner = type.getEntries().containsKey(first) ? first : "";
                byEntry.computeIfAbsent(owner, key -> new ArrayList<>()).add(owner.isEmpty() ? condition
                        : new Object[] {property.substring(dot + 1), condition[1], condition[2]});
            }
        }
        List<Object[]> own = byEntry.remove(entry);
        List<Object[]> header = byEntry.remove("");
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            if (!holds(bill, header) || !byEntry.entrySet().stream().allMatch(e -> bill
                    .getDynamicObjectCollection(e.getKey()).stream().anyMatch(row -> holds(row, e.getValue())))) {
                continue;
            }
            if (entry == null) {
                result.add(new DynamicObject[] {bill, null});
            } else {
                bill.getDynamicObjectCollection(entry).stream().filter(row -> holds(row, own))
                        .forEach(row -> result.add(new DynamicObject[] {bill, row}));
            }
        }
        return result;
    }

    private static boolean holds(DynamicObject object, List<Object[]> conditions) {
        return conditions == null || conditions.stream().allMatch(c -> test(object.get((String) c[0]), c));
    }

    private static boolean test(Object actual, Object[] condition) {
        Object value = condition[2];
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        boolean in = values.stream().anyMatch(v -> key(v).equals(key(actual)));
        return "!=".equals(condition[1]) != in;
    }

    private static Object key(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    /** Orders by {@code "a desc, b"}; a null value comes after every other. */
    public static <T> void sort(List<T> list, String orderBy, BiFunction<T, String, Object> getter) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<T> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> one = (a, b) -> compare(getter.apply(a, words[0]), getter.apply(b, words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        list.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
