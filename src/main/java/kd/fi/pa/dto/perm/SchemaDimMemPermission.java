package kd.fi.pa.dto.perm;

import java.util.Map;

/**
 * A user's member permissions in one analysis system, by dimension number. Undefined when nothing
 * is set for the user, and then nothing is restricted.
 */
public class SchemaDimMemPermission {

    private final boolean undefine;
    private final Map<String, DimMemPermission> permissions;

    public SchemaDimMemPermission(Map<String, DimMemPermission> permissions) {
        this.undefine = permissions.isEmpty();
        this.permissions = permissions;
    }

    public boolean getUndefine() {
        return undefine;
    }

    public Map<String, DimMemPermission> getPermissions() {
        return permissions;
    }
}
