/*
 * Runs one scenario against each flavour of the moved-objects map. It registers moves, saves
 * twice, and then checks lookups in both directions. The same assertions run on the live map and
 * on a map reopened from the same folder, so anything a save loses shows up only on the reopened
 * one. Each test instance gets its flavour from the Parameterized runner and its folder from the
 * TemporaryFolder rule.
 */
package com.cydevia.subterra.persistence.document.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The moved-objects map of both flavours of the object maps, fed as DocumentStorage feeds it on a
 * copy: the old location at its revision, the new one at the revision of the move.
 */
@RunWith(Parameterized.class)
public class GlobalMovedMapTest {

    /**
     * Each string becomes one run of every test; its value picks the class in open and names the
     * run.
     */
    @Parameters(name = "{0}")
    public static List<Object> flavours() {
        return Arrays.asList("on disk", "in memory");
    }

    @Parameter
    public String flavour;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a fresh map over dir and loads it, so a second call on the same folder reads back
     * what the first one saved; any flavour other than "in memory" gives the on-disk map.
     */
    private AbstractGlobalMovedMap open(File dir) throws IOException {
        AbstractGlobalMovedMap map = flavour.equals("in memory") ? new GlobalMovedMapInMemory(dir) : new GlobalMovedMapOnDisk(dir);
        map.load();
        return map;
    }

    /**
     * Locations lie below /p in repository default; a null revision leaves the location without
     * one, which is how the lookups return current locations.
     */
    private static ILocation loc(String path, String revision) {
        ILocation loc = Location.getLocationWithRepository("default", "/p/" + path);
        return revision == null ? loc : loc.setRevision(revision);
    }

    @Test
    public void movesAreFollowedBothWaysAndKeptAcrossSaveAndReopen() throws Exception {
        File dir = new File(tmp.getRoot(), "__renameMap");
        AbstractGlobalMovedMap map = open(dir);
        // a moves to b in revision 6 and b moves on to c in revision 10, a chain that
        // getCurrentLocation has to follow twice.
        map.registerMoveEvent(loc("a", "5"), loc("b", "6"));
        map.registerMoveEvent(loc("b", "8"), loc("c", "10"));
        map.saveIfNeeded();
        // Goes before the saved event of its revision; the same move again is ignored.
        map.registerMoveEvent(loc("d", "9"), loc("e", "10"));
        map.registerMoveEvent(loc("a", "5"), loc("b", "6"));
        map.saveIfNeeded();

        // The live map and a map reopened from dir go through the same checks.
        for (AbstractGlobalMovedMap m : new AbstractGlobalMovedMap[] {map, open(dir)}) {
            // Three events, not four: the repeated a-to-b move added nothing.
            assertEquals(3, m.getMoveEvents().size());
            assertEquals(loc("b", null), m.getMovedTo(loc("a", "6")));
            assertEquals(loc("e", null), m.getMovedTo(loc("d", "10")));
            // Only the revision of the move finds it: a at 6 leads to b, while a at 7 finds
            // nothing.
            assertNull(m.getMovedTo(loc("a", "7")));
            // A file below a moved folder follows the folder, and getMovedFrom gives back the old
            // revision 5.
            assertEquals(loc("a/x.xml", "5"), m.getMovedFrom(loc("b/x.xml", "6")));
            assertEquals(loc("b", "8"), m.getMovedFrom(loc("c", "10")));
            assertEquals(loc("c/x.xml", null), m.getCurrentLocation(loc("a/x.xml", null)));
            // At revision 7, between the two moves, c/x.xml was b/x.xml; at 4, before both moves,
            // it was a/x.xml.
            assertEquals(loc("b/x.xml", "7"), m.fixLocationWithOldRevision(loc("c/x.xml", "7")));
            assertEquals(loc("a/x.xml", "4"), m.fixLocationWithOldRevision(loc("c/x.xml", "4")));
            // a/x.xml at revision 9 resolves through the first move only, because the second move
            // happens at 10.
            assertEquals(loc("b/x.xml", "9"), m.fixLocationWithNewRevision(loc("a/x.xml", "9")));
        }
    }
}
