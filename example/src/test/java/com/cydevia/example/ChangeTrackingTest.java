/*
 * Checks that changes reaching the repository, whether through the document storage or straight
 * through the file storage, update the object maps and reach an object persistence listener. Each
 * test starts an Example in a fresh temporary folder and registers the listener, which records
 * each event as a kind and the sorted names of its objects. heard() drains that record, so each
 * assertion sees only what happened since the previous call. The static moved-objects map is
 * cleared before each start and after each test, so a test never reads a map left by another.
 * where() reports what the maps currently know of an object.
 */
package com.cydevia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.host.file.LocalFileStorage;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IObjectPersistenceListenerEx;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.internal.ObjectMapsInMemory;
import com.cydevia.subterra.persistence.document.internal.ObjectMapsOnDisk;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Change tracking through the example's wiring. The tests run with the object maps on disk,
 * and once more with the maps in memory (system property
 * com.cydevia.platform.useInMemoryObjectMaps, see example/pom.xml).
 */
public class ChangeTrackingTest {

    /**
     * TemporaryFolder gives each test an empty root folder and removes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * Replaced by start(), so after a restart every helper works on the new Example.
     */
    private Example ex;
    private IFileStorage files;

    /** What the object listener heard, e.g. "created [A, B]". */
    private final List<String> events = new ArrayList<String>();

    /**
     * The revision and the revision-less variants of each callback record the same event, so the
     * expected strings do not depend on which variant the module calls; revision brackets and
     * setReindex are ignored.
     */
    private final IObjectPersistenceListenerEx listener = new IObjectPersistenceListenerEx() {
        public void objectsCreated(Collection ids, String revision) {
            heard("created", ids);
        }
        public void objectsModified(Collection ids, String revision) {
            heard("modified", ids);
        }
        public void objectsRemoved(Collection ids, String revision) {
            heard("removed", ids);
        }
        public void objectsNotAccessible(Collection ids, String revision) {
            heard("not accessible", ids);
        }
        public void objectsCreated(Collection ids) {
            heard("created", ids);
        }
        public void objectsModified(Collection ids) {
            heard("modified", ids);
        }
        public void objectsRemoved(Collection ids) {
            heard("removed", ids);
        }
        public void objectsNotAccessible(Collection ids) {
            heard("not accessible", ids);
        }
        public void revisionStart(String revision) {
        }
        public void revisionEnd(String revision) {
        }
        public void setReindex(boolean reindex) {
        }
    };

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        start();
    }

    @After
    public void tearDown() throws Exception {
        // The Example is disposed before the map is cleared, so clearing it cannot race with its
        // shutdown.
        ex.dispose();
        forgetMovedObjectsMap();
    }

    /**
     * The moved-objects map is one per JVM, since the platform has one repository. Each test has a
     * repository of its own, so each start of the example reads the map of its own folder.
     */
    private static void forgetMovedObjectsMap() throws Exception {
        // Both map classes are cleared because a system property decides which of them the run
        // uses.
        for (Class maps : new Class[] {ObjectMapsOnDisk.class, ObjectMapsInMemory.class}) {
            Field renameMap = maps.getDeclaredField("renameMap");
            renameMap.setAccessible(true);
            // The field is static, so it is set with a null receiver.
            renameMap.set(null, null);
        }
    }

    private void start() throws Exception {
        // Clearing first makes the new Example read the moved-objects map of this test's folder
        // and not one kept from before.
        forgetMovedObjectsMap();
        ex = new Example(dir);
        files = ex.engine.getFileStorage();
        // The listener is added once the Example is built, so it hears only what the module
        // reports from then on.
        ex.module.addObjectPersistenceListener(listener);
    }

    private void heard(String kind, Collection uris) {
        // The TreeSet sorts the names and drops duplicates, so two ids heard in either order give
        // "created [A, B]".
        Collection names = new TreeSet();
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            // Each URI is resolved back to its object id and only the local object name is kept.
            names.add(ex.engine.getObjectResolver().getObjectIdForSubterraURI((SubterraURI) iter.next()).getLocalId().getObjectName());
        }
        events.add(kind + " " + names);
    }

    /**
     * @return the events heard since the last call
     */
    private String heard() {
        // List form of the events, e.g. "[created [A], modified [A]]", or "[]" when nothing was
        // heard.
        String heard = events.toString();
        events.clear();
        return heard;
    }

    private static ILocalId id(String name) {
        return LocalId.getLocalId(Example.PROTOTYPE, name);
    }

    private SubterraURI uri(String name) {
        return ex.engine.getObjectResolver().getSubterraURIForObjectId(Example.CONTEXT_ID, id(name));
    }

    /**
     * @param path below the context's folder
     */
    private static ILocation abs(String path) {
        // The file storage works with repository locations: abs("objects/WorkItem/A.xml") is
        // /Demo/objects/WorkItem/A.xml in the repository "default", while the document storage
        // takes the context-relative path.
        return Location.getLocationWithRepository("default", "/Demo/" + path);
    }

    /**
     * @return the (context relative) location of the object's document, null when the maps do not
     *         know the object
     */
    private String where(String name) {
        try {
            // An UnknownObjectException from the maps becomes null, so the tests can assert that
            // an object is gone.
            return ex.storage.getPrimaryObjectLocation(id(name)).toString();
        } catch (UnknownObjectException e) {
            return null;
        }
    }

    private String title(String name) throws Exception {
        return (String) ex.read(uri(name)).getValue("title");
    }

    private String create(String... names) throws Exception {
        ex.begin("create");
        for (String name : names) {
            ex.create(name, "Title of " + name);
        }
        ex.commit();
        // The revision in which the first object's document last changed, i.e. the commit's
        // revision; tests use it to look at older states.
        return files.getLastChangedRevision(abs("objects/WorkItem/" + names[0] + ".xml"));
    }

    /**
     * Writes a new title into the object's document straight through the file storage.
     */
    private static void retitle(IFileStorage files, String path, String title) throws Exception {
        String xml = new String(files.getContent(abs(path)).readAllBytes(), StandardCharsets.UTF_8);
        // Captures the opening tag of the element whose key is title and replaces the text after
        // it up to the next '<', e.g. <value key="title">Title of A</value> becomes <value
        // key="title">New</value>.
        xml = xml.replaceAll("(key=\"title\"[^>]*>)[^<]*", "$1" + title);
        // The write goes past ex.begin and ex.commit; the assertions that follow expect the maps
        // and the listener to have caught it by the time setContent returns.
        files.setContent(abs(path), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void fileChangesReachTheObjectMapsAndTheListeners() throws Exception {
        create("A");
        assertEquals("[created [A]]", heard());
        assertEquals("objects/WorkItem/A.xml", where("A"));

        retitle(files, "objects/WorkItem/A.xml", "Written into the file");
        assertEquals("[modified [A]]", heard());
        assertEquals("Written into the file", title("A"));
    }

    @Test
    public void movedObjectsAreFoundAtTheirNewPlaceAndAtTheirOldRevisions() throws Exception {
        String created = create("A");
        // Drains the creation event so the next assertion sees only the move.
        heard();

        // a document moved through the storage
        ex.begin("move");
        // The target folder must exist before the document is moved into it.
        files.makeFolders(abs("objects/Archive"));
        ex.storage.moveDocument(Location.getLocation("objects/WorkItem/A.xml"), Location.getLocation("objects/Archive/A.xml"));
        ex.commit();
        String moved = files.getLastChangedRevision(abs("objects/Archive/A.xml"));
        // A move is heard as a modification, not as a removal and a creation.
        assertEquals("[modified [A]]", heard());
        assertEquals("objects/Archive/A.xml", where("A"));
        // The old revision still resolves to the old path, shown with its revision after "@".
        assertEquals("objects/WorkItem/A.xml@" + created, ex.storage.getPrimaryObjectLocation(id("A").setRevision(created)).toString());
        assertEquals("Title of A", ex.read(ex.atRevision(uri("A"), created)).getValue("title"));
        assertEquals(abs("objects/Archive/A.xml"), DocumentStorage.getCurrentLocation(abs("objects/WorkItem/A.xml")));
        // The maps record the move under the old location at the move's revision.
        assertEquals(abs("objects/Archive/A.xml"), ex.storage.getObjectMaps().getMovedTo(abs("objects/WorkItem/A.xml").setRevision(moved)));

        // a folder moved straight through the file storage
        files.move(abs("objects/Archive"), abs("objects/Done"));
        // A folder move through the file storage is picked up without a transaction, and each
        // object inside is heard as modified.
        assertEquals("[modified [A]]", heard());
        assertEquals("objects/Done/A.xml", where("A"));
        assertEquals("objects/Archive/A.xml@" + moved, ex.storage.getPrimaryObjectLocation(id("A").setRevision(moved)).toString());
    }

    @Test
    public void copiedFolderGivesItsObjectsANewPlaceOrBringsThemBack() throws Exception {
        String created = create("A", "B");
        // Deleting the folder removes A and B from the maps; heard() drains the removal.
        files.delete(abs("objects/WorkItem"));
        heard();
        assertNull(where("A"));

        // a folder copied from an older revision brings its objects back
        files.copy(abs("objects/WorkItem").setRevision(created), abs("objects/WorkItem"));
        assertEquals("[created [A, B]]", heard());
        assertEquals("objects/WorkItem/A.xml", where("A"));

        // a copy of objects that exist gives them their newest place
        files.copy(abs("objects/WorkItem"), abs("objects/Copy"));
        // Copies of objects that still exist are heard as modified, and the maps point each object
        // to the copy.
        assertEquals("[modified [A, B]]", heard());
        assertEquals("objects/Copy/B.xml", where("B"));
    }

    @Test
    public void deletedDocumentsTakeTheirObjectsAway() throws Exception {
        ex.begin("create");
        // A null name lets the example generate the id; the assertions below show it becomes
        // WorkItem-1.
        ex.create(null, "Generated id");
        ex.create("B", "Second");
        ex.create("C", "Third");
        ex.commit();
        heard();

        // a document deleted through the storage
        ex.begin("delete");
        ex.storage.deleteDocument(Location.getLocation("objects/WorkItem/WorkItem-1.xml"));
        ex.commit();
        assertEquals("[removed [WorkItem-1]]", heard());
        assertNull(where("WorkItem-1"));
        assertEquals("objects/WorkItem/B.xml", where("B"));
        // the id is free in the maps, but id generation does not give it again
        assertTrue(ex.storage.internalCheckNewObjectId(id("WorkItem-1"), false));
        assertFalse(ex.storage.internalCheckNewObjectId(id("B"), false));
        assertFalse(ex.storage.internalCheckNewObjectId(id("WorkItem-1"), true));

        // a folder deleted straight through the file storage
        files.delete(abs("objects/WorkItem"));
        assertEquals("[removed [B, C]]", heard());
        assertNull(where("C"));
    }

    @Test
    public void explicitPromotionDecidesWhatTheMapsShow() throws Exception {
        // With promotion off, committed revisions do not reach the maps until they are promoted,
        // so nothing is heard and A stays unknown.
        ex.storage.setAutoPromotion(DocumentStorage.AUTOPROMOTION_OFF);
        String created = create("A", "B");
        ILocation doc = Location.getLocation("objects/WorkItem/A.xml");
        assertEquals("[]", heard());
        assertNull(where("A"));
        assertTrue(ex.storage.hasUnpromotedRevisions(doc));

        ex.begin("promote");
        // Promotes the revision of the creation commit.
        ex.storage.promoteDocument(doc.setRevision(created));
        ex.commit();
        assertEquals(created, ex.storage.getLastPromotedRevision(doc));
        assertFalse(ex.storage.hasUnpromotedRevisions(doc));
        // a change of another file leaves the document without unpromoted revisions
        retitle(files, "objects/WorkItem/B.xml", "Another file");
        // Changing B's file leaves A's document with no unpromoted revisions.
        assertFalse(ex.storage.hasUnpromotedRevisions(doc));

        // the next change of the file brings the promoted revision into the maps
        retitle(files, "objects/WorkItem/A.xml", "Not promoted");
        // The next change of A's file is heard as a creation and the maps learn A, yet the
        // promoted revision stays at the creation commit and the new revision counts as
        // unpromoted.
        assertEquals("[created [A]]", heard());
        assertEquals("objects/WorkItem/A.xml", where("A"));
        assertEquals(created, ex.storage.getLastPromotedRevision(doc));
        assertEquals(abs("objects/WorkItem/A.xml").setRevision(created), ex.storage.readLastPromotedDocument(doc).getLocation());
        assertTrue(ex.storage.hasUnpromotedRevisions(doc));
    }

    @Test
    public void autoPromotionPromotesEveryRevisionOrOnlyTheValidOnes() throws Exception {
        String created = create("A", "B");
        heard();
        // The title is declared an Integer but holds "x", so the document cannot be read as a
        // valid object.
        String invalid = "<object id=\"{WorkItem}A\"><value key=\"title\" class=\"java.lang.Integer\">x</value></object>";

        // AUTOPROMOTION_ON (the example's): an invalid revision is promoted, its object is not accessible
        ILocation a = Location.getLocation("objects/WorkItem/A.xml");
        files.setContent(abs("objects/WorkItem/A.xml"), new ByteArrayInputStream(invalid.getBytes(StandardCharsets.UTF_8)));
        // With autopromotion on, the invalid revision is promoted anyway and A is heard as not
        // accessible.
        assertEquals("[not accessible [A]]", heard());
        assertEquals(files.getLastChangedRevision(abs("objects/WorkItem/A.xml")), ex.storage.getLastPromotedRevision(a));
        // and explicit promotion is ignored
        ex.begin("promote");
        ex.storage.promoteDocument(a.setRevision(created));
        ex.commit();
        // Explicit promotion of the older revision does not take effect while autopromotion is on.
        assertFalse(created.equals(ex.storage.getLastPromotedRevision(a)));

        // AUTOPROMOTION_WITH_VALIDATION: the invalid revision is passed over
        ex.storage.setAutoPromotion(DocumentStorage.AUTOPROMOTION_WITH_VALIDATION);
        ILocation b = Location.getLocation("objects/WorkItem/B.xml");
        files.setContent(abs("objects/WorkItem/B.xml"), new ByteArrayInputStream(invalid.replace("}A", "}B").getBytes(StandardCharsets.UTF_8)));
        // With validation, B's invalid revision is passed over: nothing is heard, the promoted
        // revision stays at the creation commit and the maps keep B's place.
        assertEquals("[]", heard());
        assertEquals(created, ex.storage.getLastPromotedRevision(b));
        assertEquals("objects/WorkItem/B.xml", where("B"));
    }

    @Test
    public void restartPicksUpChangesMadeWhileStopped() throws Exception {
        create("A", "B");
        ex.dispose();

        // A file storage over the stopped example's repository, so these changes reach no listener
        // and no map until the restart.
        LocalFileStorage stopped = new LocalFileStorage(new File(dir, "repository"), null);
        retitle(stopped, "objects/WorkItem/A.xml", "Changed while stopped");
        stopped.delete(abs("objects/WorkItem/B.xml"));
        // A's changed document, with its id rewritten to C, becomes the content of the new C.xml.
        String xml = new String(stopped.getContent(abs("objects/WorkItem/A.xml")).readAllBytes(), StandardCharsets.UTF_8);
        // The file must exist before its content can be set.
        stopped.create(abs("objects/WorkItem/C.xml"));
        stopped.setContent(abs("objects/WorkItem/C.xml"), new ByteArrayInputStream(xml.replace("}A\"", "}C\"").getBytes(StandardCharsets.UTF_8)));

        // The restart must catch up with the title change, B's deletion and C's creation.
        start();
        assertEquals("Changed while stopped", title("A"));
        assertNull(where("B"));
        assertEquals("objects/WorkItem/C.xml", where("C"));
        // Having caught up, the maps have processed up to the last change of the repository root.
        assertEquals(stopped.getLastChangedRevision(Location.getLocationWithRepository("default", "/")),
                ex.storage.getObjectMaps().getLastProcessedRevision());
    }
}
