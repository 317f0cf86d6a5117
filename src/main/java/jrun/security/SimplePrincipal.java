/*
 * A serializable Principal carrying only a name, the value that authentication hands back for a
 * user.
 */
package jrun.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name only.
 */
public class SimplePrincipal implements Principal, Serializable
{
    private String name;

    public SimplePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        // A null name equals nothing, itself included; hashCode gives it zero.
        return (o instanceof SimplePrincipal) && name != null
            && name.equals(((SimplePrincipal) o).getName());
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
