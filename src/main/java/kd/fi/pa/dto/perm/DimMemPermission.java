package kd.fi.pa.dto.perm;

import java.util.Set;

/**
 * A user's permission on the members of one dimension: all members, or the members in "in" and
 * not in "notIn" (member ids, or the stored values of an enum dimension).
 */
public class DimMemPermission {

    private Boolean all;
    private Set<Object> in;
    private Set<Object> notIn;

    public Boolean getAll() {
        return all;
    }

    public void setAll(Boolean all) {
        this.all = all;
    }

    public Set<Object> getIn() {
        return in;
    }

    public void setIn(Set<Object> in) {
        this.in = in;
    }

    public Set<Object> getNotIn() {
        return notIn;
    }

    public void setNotIn(Set<Object> notIn) {
        this.notIn = notIn;
    }
}
