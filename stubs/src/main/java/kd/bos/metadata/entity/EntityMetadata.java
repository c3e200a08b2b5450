// Stand-in for the host platform's EntityMetadata: an entity's runtime metadata; fields added at runtime are kept in its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<Field> items = new ArrayList<>();

    public List<Field> getItems() {
        return items;
    }
}
