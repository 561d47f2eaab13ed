/*
 * Exercises both flavours of the object maps the way DocumentStorage uses them. Locations are
 * added and removed per revision, a move is recorded from both ends, and the last promoted and
 * last processed revisions are set. The maps are then saved and reopened from the same folders.
 * Further tests cover history trimming, recovery after a failed load of a corrupt primary map
 * file, and the entry set of CachedMap. Each test makes its own temporary folder, and open always
 * loads before it returns, so a second open over a folder sees what saveIfNeeded wrote.
 */
package com.cydevia.subterra.persistence.document.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assume.assumeTrue;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.impl.RawRevisionMapContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Both flavours of the object maps, as DocumentStorage creates, fills, saves and reopens them.
 */
@RunWith(Parameterized.class)
public class ObjectMapsTest {

    /** Numeric order, as the file storage gives it; in-memory maps save it with their revision maps. */
    static class Revisions implements Comparator<String>, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Revisions must be decimal strings, or parseLong throws NumberFormatException; "10" sorts
         * after "9" here, unlike in string order.
         */
        public int compare(String r1, String r2) {
            return Long.compare(Long.parseLong(r1), Long.parseLong(r2));
        }
    }

    @Parameters(name = "{0}")
    public static List<Object> flavours() {
        return Arrays.asList("on disk", "in memory");
    }

    @Parameter
    public String flavour;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both flavours keep their data in the subfolders objMaps and promotionLog of dir; the
     * in-memory flavour takes one more string argument.
     */
    private AbstractObjectMaps open(File dir) throws IOException {
        File objMapsDir = new File(dir, "objMaps");
        File promotionLogDir = new File(dir, "promotionLog");
        // The paths used here never call back into the document storage.
        AbstractObjectMaps maps = flavour.equals("in memory")
                ? new ObjectMapsInMemory(objMapsDir, promotionLogDir, new Revisions(), null, "{Context}P1")
                : new ObjectMapsOnDisk(objMapsDir, promotionLogDir, new Revisions(), null);
        maps.load();
        return maps;
    }

    /**
     * Copies any Iterable into a list, so results can be compared with assertEquals on lists.
     */
    private static List<Object> list(Iterable<?> col) {
        List<Object> ret = new ArrayList<Object>();
        for (Object o : col) {
            ret.add(o);
        }
        return ret;
    }

    @Test
    public void mapsKeepWhatTheyWereGivenAcrossSaveAndReopen() throws Exception {
        File dir = tmp.newFolder();
        ILocalId a = LocalId.getLocalId("WikiPage", "A");
        ILocalId b = LocalId.getLocalId("WikiPage", "B");
        ILocalId d = LocalId.getLocalId("WikiPage", "D");
        ILocation locA = Location.getLocation("_wiki/A/page.xml");
        ILocation locB = Location.getLocation("_wiki/B/page.xml");
        ILocation locC = Location.getLocation("_wiki/C/page.xml");
        ILocation locD = Location.getLocation("_wiki/D/page.xml");

        AbstractObjectMaps maps = open(dir);
        // A is created at revision 3 with a title property, and B at 4 without properties.
        maps.addLocation(locA.setRevision("3"), null, Collections.singletonList(a), "wiki", Collections.singletonMap("title", "Alpha"));
        maps.addLocation(locB.setRevision("4"), null, Collections.singletonList(b), "wiki", null);
        // B is removed at 6; its history below reads 4(false), 6(true), with true on the removal
        // revision.
        maps.removeLocation(locB.setRevision("6"), null, false);
        // A is moved to C in revision 10: removed with its target, created with its source.
        maps.removeLocation(locA.setRevision("10"), locC, false);
        maps.addLocation(locC.setRevision("10"), locA, Collections.singletonList(a), "wiki", null);
        // The last promoted revision 10 is read back below through getLastPromoted on locC.
        maps.setLastPromoted(locC.setRevision("10"));
        maps.setLastProcessedRevision("10");
        // Revision 11 is seen but not processed when the maps are saved, so a reopen drops it.
        maps.addLocation(locD.setRevision("11"), null, Collections.singletonList(d), "wiki", null);
        maps.saveIfNeeded();

        AbstractObjectMaps reopened = open(dir);
        assertEquals("10", reopened.getLastProcessedRevision());
        // At revision 5 both A and B still sat at their first locations, and ids come back
        // carrying the revision that was asked for.
        assertEquals(Arrays.asList(a.setRevision("5")), list(reopened.getLocalIdsForLocation(locA.setRevision("5"))));
        assertEquals(Arrays.asList(b.setRevision("5")), list(reopened.getLocalIdsForLocation(locB.setRevision("5"))));
        // Without a revision, B is asked about now, after its removal at 6, so nothing comes back.
        assertEquals(Collections.emptyList(), list(reopened.getLocalIdsForLocation(locB)));
        assertEquals("[4(false), 6(true)]", reopened.getHistoryRevisions(b).toString());
        assertEquals("wiki", reopened.getDocumentFormatForLocation(locC));
        assertEquals("10", reopened.getLastRevision(locC));
        assertEquals("10", reopened.getLastPromoted(locC));
        // The value sits at index 1 of the returned array.
        assertEquals("Alpha", reopened.getPrimaryObjectProperty(a, "title")[1]);
        assertEquals(Arrays.asList(locB.setRevision("5")), list(reopened.getSublocations(locB.getParentLocation().setRevision("5"))));
        try (RawRevisionMapContext raw = new RawRevisionMapContext()) {
            // A at revision 5 is still at its old place, current A is at C, and the removed B has
            // no location.
            assertEquals(locA.setRevision("5"), reopened.getPrimaryObjectLocation(a.setRevision("5")));
            assertEquals(locC, reopened.getPrimaryObjectLocation(a));
            assertNull(reopened.getPrimaryObjectLocation(b));
        }
        // Only A is listed: B was removed and D is not found after the reopen.
        assertEquals(Arrays.asList(a), list(reopened.getAllPrimaryObjects()));
        assertNull(reopened.getLastRevision(locD));
    }

    @Test
    public void forgottenHistoryStaysForgottenAfterSave() throws Exception {
        File dir = tmp.newFolder();
        ILocalId a = LocalId.getLocalId("WikiPage", "A");
        ILocation locA = Location.getLocation("_wiki/A/page.xml");

        AbstractObjectMaps maps = open(dir);
        // A changes at 3 and at 7, so a cut-off at 5 falls between the two.
        maps.addLocation(locA.setRevision("3"), null, Collections.singletonList(a), "wiki", null);
        maps.setLastPromoted(locA.setRevision("3"));
        maps.addLocation(locA.setRevision("7"), null, Collections.singletonList(a), "wiki", null);
        maps.setLastProcessedRevision("7");
        maps.saveIfNeeded();
        // A is still current after the cut-off, so it keeps only its history from revision 5 on.
        assertEquals(Collections.emptyList(), list(maps.forgetHistory("5")));
        maps.saveIfNeeded();

        // Read from a reopened map, so the trimmed history must have reached disk with the second
        // save.
        assertEquals("[7(false)]", open(dir).getHistoryRevisions(a).toString());
    }

    @Test
    public void mapsWakeUpAgainAfterAFailedWakeup() throws Exception {
        assumeTrue(flavour.equals("on disk")); // the maps in memory have nothing to wake up
        File dir = tmp.newFolder();
        ILocalId a = LocalId.getLocalId("WikiPage", "A");
        // A one-byte primaryObjMap.data file that load cannot read, placed where ObjectMapsOnDisk
        // keeps that map.
        File primary = new File(dir, "objMaps/primaryObjMap/primaryObjMap.data");
        primary.getParentFile().mkdirs();
        Files.write(primary.toPath(), new byte[] {1});

        AbstractObjectMaps maps = new ObjectMapsOnDisk(new File(dir, "objMaps"), new File(dir, "promotionLog"), new Revisions(), null);
        // load must fail with a RuntimeException, yet the same maps must still take and save a
        // location afterwards.
        assertThrows(RuntimeException.class, maps::load);
        maps.addLocation(Location.getLocation("_wiki/A/page.xml").setRevision("3"), null, Collections.singletonList(a), "wiki", null);
        maps.saveIfNeeded();

        assertEquals(Arrays.asList(a), list(open(dir).getAllPrimaryObjects()));
    }

    @Test
    public void cachedMapEntriesKeepTheirOwnKeyAndValue() {
        assumeTrue(flavour.equals("on disk")); // the maps on disk are CachedMaps
        Map<Object, Object> expected = new HashMap<Object, Object>();
        expected.put("a", "1");
        // The CachedMap starts from a copy of expected and then gets one more entry through put,
        // so its entries come from both sources.
        CachedMap map = new CachedMap(new HashMap<Object, Object>(expected));
        map.put("b", "2");
        expected.put("b", "2");

        Map<Object, Object> kept = new HashMap<Object, Object>();
        // The entry set is copied into a list before any entry is read, so each entry has to keep
        // its own key and value after iteration has moved on.
        for (Object o : new ArrayList<Object>(map.entrySet())) {
            kept.put(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
        }
        assertEquals(expected, kept);
        // hashCode must equal that of a HashMap with the same pairs, as the Map contract requires.
        assertEquals(expected.hashCode(), map.hashCode());
    }
}
