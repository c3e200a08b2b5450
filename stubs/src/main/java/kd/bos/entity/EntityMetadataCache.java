// Stand-in for the host platform's EntityMetadataCache: entity types read from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.get(number).getType();
    }
}
