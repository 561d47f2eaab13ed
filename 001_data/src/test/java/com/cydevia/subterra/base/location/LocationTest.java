/*
 * Unit tests of Location. The first test checks that locations serialize to repository, colon,
 * path and an at-sign revision, and that they deserialize back to equal objects; it also checks
 * that malformed strings are refused. The second test walks a path up to its root and tests root
 * containment. It also makes a location relative to a context and absolute again, rebases it onto
 * another path, and checks that setRevision leaves the original untouched.
 */
package com.cydevia.subterra.base.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class LocationTest {

    @Test
    public void serializedFormIsReadBack() {
        // Covers a full location, a repository with an empty path that serializes with a lone
        // slash, a bare relative path, a revision with no repository or path, and a string
        // containing a colon that must survive the round trip.
        ILocation[] locations = {Location.getLocation("default", "/p/a b/x.xml", "42"),
                Location.getLocationWithRepository("default", ""), Location.getLocation("_wiki/Page/page.xml"),
                Location.getLocation(null, "", "7"), Location.getLocation("a:b")};
        String[] forms = {"default:/p/a b/x.xml@42", "default:/", "_wiki/Page/page.xml", "@7", "a:b"};
        for (int i = 0; i < locations.length; i++) {
            assertEquals(forms[i], locations[i].serialize());
            assertEquals(locations[i], Location.deserializeLocation(forms[i]));
        }
        // Null, an empty repository before the colon and an empty revision after the at sign must
        // each raise IllegalArgumentException.
        for (String bad : new String[] {null, ":/x", "default:/x@"}) {
            try {
                Location.deserializeLocation(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void pathsAreWalkedAndRebased() {
        ILocation context = Location.getLocationWithRepository("default", "/p");
        ILocation file = Location.getLocation("default", "/p/_wiki/Page/page.xml", "42");

        assertTrue(file.hasRootLocation(context));
        // A bare path prefix with no repository also counts as a root, while the same path in
        // another repository does not.
        assertTrue(file.hasRootLocation(Location.getLocation("/p/_wiki")));
        assertFalse(file.hasRootLocation(Location.getLocationWithRepository("other", "/p")));
        assertFalse(context.hasRootLocation(file));

        ILocation relative = file.getRelativeLocation(context);
        assertEquals("_wiki/Page/page.xml@42", relative.serialize());
        assertTrue(relative.isRelative());
        assertTrue(relative.containsComponentSequence(Arrays.asList("Page", "page.xml")));
        assertEquals(file, relative.getAbsoluteLocation(context));
        // A location made relative to itself has an empty path.
        assertEquals("", context.getRelativeLocation(context).getLocationPath());

        // The revision is dropped before appending, so the rebased location serializes without
        // one.
        ILocation moved = Location.getLocationWithRepository("default", "/q").append(relative.removeRevision());
        assertEquals("default:/q/_wiki/Page/page.xml", moved.serialize());
        assertEquals("/q/_wiki/Page/module.xml", moved.getParentLocation().append("module.xml").getLocationPath());

        ILocation root = file;
        // Four parents of /p/_wiki/Page/page.xml reach the repository root, which keeps revision
        // 42 and has neither a last component nor a parent.
        for (int i = 0; i < 4; i++) {
            root = root.getParentLocation();
        }
        assertEquals("default:/@42", root.serialize());
        assertNull(root.getLastComponent());
        assertNull(root.getParentLocation());

        // setRevision returns a new location with the new revision; the original still reports 42.
        assertEquals("41", file.setRevision("41").getRevision());
        assertEquals("42", file.getRevision());
        assertEquals(file.removeRevision().hashCode(), Location.getLocationWithRepository("default", "/p/_wiki/Page/page.xml").hashCode());
    }
}
