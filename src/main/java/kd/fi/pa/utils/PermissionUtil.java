package kd.fi.pa.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.perm.DimMemPermission;
import kd.fi.pa.dto.perm.SchemaDimMemPermission;

/**
 * The current user's dimension-member permissions, kept in pa_dimpermission: one record per
 * analysis system, user and dimension, whose "permission" holds the JSON of a DimMemPermission.
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /** The user's permissions on these dimensions of the system, by dimension number. */
    public static SchemaDimMemPermission getDimPermission(long systemId, Set<Object> dimensionIds) {
        Map<String, DimMemPermission> permissions = new LinkedHashMap<>();
        QFilter filter = new QFilter("analysissystem", "=", systemId).and("userid", "=", RequestContext.get().getCurrUserId())
                .and("dimension", "in", dimensionIds);
        for (DynamicObject row : QueryServiceHelper.query("pa_dimpermission", "dimension.number as number, permission", new QFilter[]{filter})) {
            permissions.put(row.getString("number"), JSON.parseObject(row.getString("permission"), DimMemPermission.class));
        }
        return new SchemaDimMemPermission(permissions);
    }

    /** Filters on the model's summary entity (fields named by dimension number) that keep the rows the user may see. */
    public static List<QFilter> getDimPermissionFilter(long systemId, Set<Object> dimensionIds) {
        List<QFilter> filters = new ArrayList<>();
        getDimPermission(systemId, dimensionIds).getPermissions().forEach((number, permission) -> {
            QFilter filter = memberFilter(number, permission);
            if (filter != null) {
                filters.add(filter);
            }
        });
        return filters;
    }

    /** A filter on the dimension's source entity that keeps the members the user may pick, or null when all may be picked. */
    public static QFilter getPermissionIdFilter(long systemId, Object dimensionId) {
        DimMemPermission permission = getDimPermission(systemId, Collections.singleton(dimensionId)).getPermissions().values().stream().findFirst().orElse(null);
        return permission == null ? null : memberFilter("id", permission);
    }

    private static QFilter memberFilter(String field, DimMemPermission permission) {
        if (Boolean.TRUE.equals(permission.getAll())) {
            return null;
        }
        QFilter filter = null;
        if (permission.getIn() != null && !permission.getIn().isEmpty()) {
            filter = new QFilter(field, "in", permission.getIn());
        }
        if (permission.getNotIn() != null && !permission.getNotIn().isEmpty()) {
            QFilter notIn = new QFilter(field, "not in", permission.getNotIn());
            filter = filter == null ? notIn : filter.and(notIn);
        }
        return filter;
    }
}
