/*
 * Stand-in for java.security.acl.Group, the interface the JDK removed in Java 14.
 * picketbox's SimpleGroup implements it and the login modules return it, so it must be
 * on the boot class path at run time: -Xbootclasspath/a:<this module's jar or classes>.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/** A group of principals, itself a principal. */
public interface Group extends Principal
{
    /** Add a member; false if it was one already. */
    public boolean addMember(Principal user);

    /** Remove a member; false if it was none. */
    public boolean removeMember(Principal user);

    /** Whether the principal is a member of this group. */
    public boolean isMember(Principal member);

    /** The members of this group. */
    public Enumeration<? extends Principal> members();
}
