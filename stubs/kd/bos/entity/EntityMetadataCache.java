// Stand-in for the Kingdee BOS platform: the entities' metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entity) {
        return DynamicObjectType.of(entity);
    }
}
