package kd.fi.pa.model.impl;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;

/**
 * @Description: what a dimension's member entity is like
 */
public class PADimensionModel {

    /**
     * @param entityNumber the member entity
     * @return true when its primary key is a text, not a long
     */
    public static boolean isStringPrimaryKeyType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey() instanceof TextProp;
    }
}
