/*
 * Round-trips sample values through the four serializers that the on-disk object maps use over one
 * Dictionary: dictionary strings, locations, local ids and revision maps. Each value is
 * serialized, read back and compared. The dictionary is then put to sleep, and a new Dictionary
 * over the same file must read the same bytes back. The samples include characters such as #, :,
 * /, %, } and spaces, as well as revisions, containers and a null entry in a revision map.
 */
package com.cydevia.subterra.persistence.document.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The serializers of the object maps on disk, all over one dictionary, as ObjectMapsOnDisk.init builds them. */
    private static IObjectSerializer[] serializers(Dictionary dict) {
        // One caching location serializer is shared, standing alone at index 1 and inside the
        // revision map serializer at index 3.
        IObjectSerializer locations = new CachingSerializer(new LocationSerializer(dict), 2);
        return new IObjectSerializer[] {new DictionarySerializer(dict), locations, new CachingSerializer(new LocalIdSerializer(dict), 2),
                new RevisionMapSerializer(new ObjectMapsTest.Revisions(), locations)};
    }

    @Test
    public void valuesComeBackFromTheirBytesAlsoAfterTheDictionaryIsReopened() throws Exception {
        File dictFile = new File(tmp.getRoot(), "dict");
        Dictionary dict = new Dictionary(dictFile);
        IObjectSerializer[] serializers = serializers(dict);

        ILocalId container = LocalId.getLocalId("Project", "p#1");
        RevisionMap revMap = new RevisionMap(new ObjectMapsTest.Revisions());
        revMap.put("10", Location.getLocation("_wiki/B/page.xml"));
        revMap.put("9", null);
        revMap.put("3", Location.getLocation("default", "/p/_wiki/A b/page.xml", "2"));
        // Row s of values goes through serializers[s]: strings, then locations, local ids and
        // revision maps.
        Object[][] values = {
            {"wiki", "a/b:c#d"},
            {Location.getLocation("default", "/p/_wiki/A b/page.xml", "42"), Location.getLocation("_wiki/x#y:z/page.xml"),
                Location.getLocation("_wiki/C/page.xml")},
            {LocalId.getLocalIdWithContainerAndRevision("WorkItem", container, "WI-1", "7"),
                LocalId.getLocalIdWithContainer("Attachment", container, "12#a.txt"), LocalId.getLocalId("WikiPage", "x%y}z")},
            {revMap}};
        // Every result is kept so that the second half can read the same bytes with fresh
        // serializers.
        byte[][][] bytes = new byte[values.length][][];
        for (int s = 0; s < values.length; s++) {
            bytes[s] = new byte[values[s].length][];
            for (int i = 0; i < values[s].length; i++) {
                bytes[s][i] = serializers[s].serialize(values[s][i]);
            }
            for (int i = 0; i < values[s].length; i++) {
                // Revision maps are compared through revisionsOf, all other values through equals.
                assertEquals(revisionsOf(values[s][i]), revisionsOf(serializers[s].deserialize(bytes[s][i])));
            }
            // Every serializer turns null into an empty array.
            assertEquals(0, serializers[s].serialize(null).length);
        }
        // An empty array reads back as null.
        assertNull(serializers[0].deserialize(new byte[0]));
        // Serializing the same location a second time gives the same bytes.
        assertArrayEquals(bytes[1][0], serializers[1].serialize(values[1][0]));

        // The dictionary is written when it goes to sleep; the bytes stored in maps read back through a new one.
        dict.wakeUp(false);
        serializers = serializers(new Dictionary(dictFile));
        for (int s = 0; s < values.length; s++) {
            for (int i = 0; i < values[s].length; i++) {
                assertEquals(revisionsOf(values[s][i]), revisionsOf(serializers[s].deserialize(bytes[s][i])));
            }
        }
    }

    /** RevisionMap has no equals; it is compared by its revisions in order and their values. */
    private Object revisionsOf(Object o) {
        // Values other than revision maps pass through unchanged, so their own equals is used.
        if (!(o instanceof RevisionMap)) {
            return o;
        }
        // Revisions follow the comparator's numeric order, 3, 9, 10 for the map in the test, and
        // the list of values keeps the null put at 9.
        return ((RevisionMap) o).getRevisions() + "=" + Arrays.asList(((RevisionMap) o).getBackingSortedMap().values());
    }
}
