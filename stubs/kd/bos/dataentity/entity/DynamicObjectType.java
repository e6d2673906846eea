// Stand-in for the Kingdee BOS platform: an entity's (or a form's, or an entry's) metadata, read from metadata.json.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DynamicObjectType {
    private static final Map<String, Object> METADATA = read();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private final String name;
    private final Map<String, Object> meta;
    private final Map<String, String> fields;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private DynamicObjectType(String name, Map<String, Object> meta, Map<String, String> fields) {
        this.name = name;
        this.meta = meta;
        this.fields = fields == null ? Map.of() : fields;
        Map<String, Map<String, String>> entryFields = (Map<String, Map<String, String>>) meta.get("entries");
        if (entryFields != null) {
            entryFields.forEach((entry, its) -> entries.put(entry, new DynamicObjectType(entry, Map.of(), its)));
        }
    }

    /** The type of an entity or form by its key; an alias names the same table. Unknown keys get a flat type. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectType of(String key) {
        return TYPES.computeIfAbsent(key, k -> {
            String name = ((Map<String, String>) METADATA.get("aliases")).getOrDefault(k, k);
            Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) METADATA.get("entities"))
                    .getOrDefault(name, Map.of());
            return new DynamicObjectType(name, meta, (Map<String, String>) meta.get("fields"));
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read() {
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata.json")) {
            return new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString((String) meta.get("name"));
    }

    public String getAppId() {
        return (String) meta.get("app");
    }

    /** For forms: the plug-in class, the entity a list shows, the keys of its labels. */
    public Object getFormProperty(String key) {
        return meta.get(key);
    }

    /** The basedata entity of a reference field, or null for a plain field. */
    public String getRefEntity(String field) {
        String entity = fields.get(field);
        return entity == null || entity.isEmpty() ? null : entity;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The entry that lists the field, or null for a header field. */
    public String getEntryOf(String field) {
        return entries.values().stream().filter(e -> e.fields.containsKey(field)).map(e -> e.name).findFirst()
                .orElse(null);
    }

    public boolean hasLabel(String key) {
        Object labels = meta.get("labels");
        return labels != null && ((List<?>) labels).contains(key);
    }
}
