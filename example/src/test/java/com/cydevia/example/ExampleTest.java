/*
 * Checks the example's engine end to end: routing of objects to its one document module, objects,
 * revisions and history kept across a restart, a conflict on a stale update, removal of an
 * object's document, and the error for an unknown object. Each test builds an Example over a fresh
 * temporary folder and disposes it afterwards; writes sit between ex.begin and ex.commit.
 */
package com.cydevia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private Example ex;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        ex = new Example(dir);
    }

    @After
    public void tearDown() {
        ex.dispose();
    }

    private SubterraURI uri(String name) {
        return ex.engine.getObjectResolver().getSubterraURIForObjectId(Example.CONTEXT_ID, LocalId.getLocalId(Example.PROTOTYPE, name));
    }

    private ILocation file(String name) {
        // The repository location of an object's document in the context folder /Demo.
        return Location.getLocationWithRepository("default", "/Demo/objects/WorkItem/" + name + ".xml");
    }

    private String title(SubterraURI uri) throws Exception {
        return (String) ex.read(uri).getValue("title");
    }

    @Test
    public void configuredEngineRoutesObjectsToTheDocumentModule() throws Exception {
        // The engine has this one persistence module and no other.
        assertEquals(Collections.singletonList(ex.module), new ArrayList(ex.engine.getPersistenceModules()));
        assertSame(ex.engine, ex.module.getPersistenceEngine());

        ex.begin("create");
        SubterraURI uri = ex.create(null, "Routed");
        ex.commit();
        // The first generated id is WorkItem-1.
        assertEquals(uri("WorkItem-1"), uri);
        assertTrue(ex.engine.getFileStorage().exists(file("WorkItem-1")));
        assertEquals("Routed", title(uri));

        // no module manages the objects of another context
        SubterraURI elsewhere = ex.engine.getObjectResolver().getSubterraURIForObjectId(
                ContextId.getContextIdFromClusterAndContext("local", "Other"), LocalId.getLocalId(Example.PROTOTYPE, "WorkItem-1"));
        assertFalse(ex.engine.isManagingObject(elsewhere));
        try {
            ex.engine.getObjects(Collections.singleton(elsewhere));
            fail();
        } catch (UnknownObjectException e) {
            // expected
        }
    }

    @Test
    public void documentsKeepObjectsTheirRevisionsAndHistoryAcrossARestart() throws Exception {
        ex.begin("create");
        SubterraURI generated = ex.create(null, "First");
        SubterraURI named = ex.create("Named", "Second");
        ex.commit();
        ex.begin("update");
        IDataObject obj = ex.read(generated);
        obj.setValue("title", "First, updated");
        ex.engine.updateObjects(Collections.singleton(obj));
        ex.commit();
        // Dispose and build again over the same folder to check what survives a restart.
        ex.dispose();

        ex = new Example(dir);
        assertEquals(uri("Named"), named);
        assertEquals(2, ex.storage.getAllPrimaryObjects(null, ex.prototype).size());
        assertEquals("First, updated", title(generated));
        // Revision 1 is the creation commit, still readable after the update.
        assertEquals("First", title(ex.atRevision(generated, "1")));
        assertEquals("Second", title(named));
        assertEquals("[1(false), 2(false)]", String.valueOf(ex.engine.getHistoryRevisions(generated)));
        List messages = new ArrayList();
        // Each revision has a meta object whose name, author and description come from the commit;
        // author "example" and the messages passed to ex.begin appear there.
        for (Iterator iter = ex.engine.getObjects(ex.engine.getRevisionMetaObjects(generated)).iterator(); iter.hasNext();) {
            IDataObject meta = (IDataObject) iter.next();
            messages.add(meta.getValue("name") + " " + meta.getValue("author") + " " + meta.getValue("description"));
        }
        // Sorted because the assertion does not rely on the order getObjects returns.
        Collections.sort(messages);
        assertEquals("[1 example create, 2 example update]", messages.toString());
    }

    @Test
    public void staleUpdateRaisesObjectConflictException() throws Exception {
        ex.begin("create");
        SubterraURI uri = ex.create(null, "Original");
        ex.commit();
        ex.begin("update");
        IDataObject fresh = ex.read(uri);
        // Both reads see the same revision; once fresh is committed, stale is based on an outdated
        // revision.
        IDataObject stale = ex.read(uri);
        fresh.setValue("title", "Fresh");
        ex.engine.updateObjects(Collections.singleton(fresh));
        ex.commit();

        ex.begin("stale update");
        stale.setValue("title", "Stale");
        try {
            ex.engine.updateObjects(Collections.singleton(stale));
            fail();
        } catch (ObjectConflictException e) {
            // expected
        }
        // The stale transaction is rolled back, and the committed fresh title is what remains.
        ex.txProvider.rollback();
        assertEquals("Fresh", title(uri));
    }

    @Test
    public void removingTheLastObjectOfADocumentDeletesTheDocument() throws Exception {
        ex.begin("create");
        SubterraURI uri = ex.create("Gone", "To be removed");
        ex.commit();
        ex.begin("remove");
        ex.engine.removeObjects(Collections.singleton(uri));
        ex.commit();

        // Removing the document's only object deletes the file, and revision 2 is flagged true in
        // the history, while revision 1 can still be read.
        assertFalse(ex.engine.getFileStorage().exists(file("Gone")));
        assertEquals("[1(false), 2(true)]", String.valueOf(ex.engine.getHistoryRevisions(uri)));
        assertEquals("To be removed", title(ex.atRevision(uri, "1")));
    }

    @Test(expected = UnknownObjectException.class)
    public void unknownObjectRaisesUnknownObjectException() throws Exception {
        ex.read(uri("WorkItem-99"));
    }
}
