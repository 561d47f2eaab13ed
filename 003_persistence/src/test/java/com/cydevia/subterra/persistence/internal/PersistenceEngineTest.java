/*
 * Exercises PersistenceEngine wired with TestObjectModule instances. A helper builds an engine
 * from one configured module and any number of default ones and then initializes the service. The
 * tests expect each call to be routed to the module that manages the id or object. They also
 * expect ids that no module manages to be refused with UnknownObjectException before any module
 * runs, listeners to be replayed on modules added later, a module failing in initModule to be
 * dropped, and dispose to reach every module and rethrow the first failure.
 */
package com.cydevia.subterra.persistence.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PersistenceEngineTest {

    private final IObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");

    /**
     * Every URI is built in context P1, so only the prototype tells the modules apart.
     */
    private SubterraURI id(String prototype, String name) {
        return resolver.getSubterraURIForObjectId(ContextId.getContextIdFromContext("P1"), LocalId.getLocalId(prototype, name));
    }

    private IDataObject object(String prototype, String name) {
        // TestObjectModule.isManagingObject resolves the prototype URI of this object, while
        // lookups by id go by the prototype of the id.
        return new DataObject(id(prototype, name), resolver.getSubterraURIForDataPrototypeName(prototype));
    }

    /** The engine as the host configures it: the first module is a configured one, the rest default ones. */
    private PersistenceEngine engine(TestObjectModule configured, TestObjectModule... defaults) {
        EngineConfig config = new EngineConfig();
        config.setObjectResolver(resolver);
        EngineModulesConfig modulesConfig = new EngineModulesConfig();
        // Default modules are added before the configured one, yet the first test expects the
        // configured module to be listed first.
        for (TestObjectModule module : defaults) {
            modulesConfig.addDefaultPersistenceModule(module);
        }
        modulesConfig.addPersistenceModule(configured);
        PersistenceEngine engine = new PersistenceEngine();
        engine.setConfig(Collections.singletonList(config));
        engine.setModulesConfig(Collections.singletonList(modulesConfig));
        // After this call each module must already hold the engine, because TestObjectModule
        // resolves ids through the engine's resolver.
        engine.initializeService();
        return engine;
    }

    @Test
    public void configuredEngineRoutesEachCallToTheModuleManagingTheObject() throws Exception {
        TestObjectModule workItems = new TestObjectModule("WorkItem");
        TestObjectModule users = new TestObjectModule("User");
        PersistenceEngine engine = engine(workItems, users);
        assertSame(resolver, engine.getObjectResolver());
        assertEquals(Arrays.asList(workItems, users), new ArrayList(engine.getPersistenceModules()));
        assertSame(engine, workItems.getPersistenceEngine());

        // With true, the configured module is expected to be initialized and then to save its
        // state, in that order.
        engine.initModule(true);
        assertEquals(Arrays.asList("init true", "save"), workItems.calls);

        IDataObject workItem = object("WorkItem", "WI-1");
        IDataObject user = object("User", "jdoe");
        engine.createObjects(Arrays.asList(workItem, user));
        // One batch with both prototypes is split, so each module stores only its own object.
        assertEquals(Collections.singleton(workItem.getId()), workItems.objects.keySet());
        assertEquals(Collections.singleton(user.getId()), users.objects.keySet());

        Collection read = engine.getObjects(Arrays.asList(workItem.getId(), user.getId()));
        assertEquals(2, read.size());
        // The results of both modules come back in one collection; only membership is checked, not
        // order.
        assertTrue(read.contains(workItem) && read.contains(user));

        IDataObject changed = object("WorkItem", "WI-1");
        changed.setValue("title", "changed");
        engine.updateObjects(Collections.singleton(changed));
        // The new instance itself must reach the work item module, and the user module must get no
        // update call.
        assertSame(changed, workItems.objects.get(workItem.getId()));
        assertFalse(users.calls.contains("update"));

        engine.removeObjects(Collections.singleton(workItem.getId()));
        assertTrue(workItems.objects.isEmpty());
        assertEquals(1, users.objects.size());

        engine.dispose();
        // Only the last two calls are checked, since the earlier ones come from the steps above;
        // saving must come right before dispose.
        List<String> last = workItems.calls.subList(workItems.calls.size() - 2, workItems.calls.size());
        assertEquals(Arrays.asList("save", "dispose"), last);
        assertTrue(users.calls.contains("dispose"));
    }

    @Test
    public void unmanagedIdIsRefusedBeforeAnyModuleIsCalled() throws Exception {
        TestObjectModule workItems = new TestObjectModule("WorkItem");
        PersistenceEngine engine = engine(workItems);
        SubterraURI unmanaged = id("User", "jdoe");
        try {
            // The batch mixes a managed id with an unmanaged one, and the exception must name the
            // unmanaged id.
            engine.getObjects(Arrays.asList(id("WorkItem", "WI-1"), unmanaged));
            fail();
        }
        catch (UnknownObjectException e) {
            assertEquals(unmanaged, e.getObjectId());
        }
        try {
            // Here the check goes by object; the User object carries an id equal to unmanaged, so
            // the same id is expected.
            engine.createObjects(Arrays.asList(object("WorkItem", "WI-2"), object("User", "jdoe")));
            fail();
        }
        catch (UnknownObjectException e) {
            assertEquals(unmanaged, e.getObjectId());
        }
        // No get or create reached the work item module, so the whole batch is checked before any
        // module is called.
        assertTrue(workItems.calls.isEmpty());
    }

    @Test
    public void listenersAreReplayedOnModulesAddedLater() throws Exception {
        PersistenceEngine engine = engine(new TestObjectModule("WorkItem"));
        IObjectPersistenceListener all = listener();
        IObjectPersistenceListener some = listener();
        List<SubterraURI> ids = Collections.singletonList(id("User", "jdoe"));
        // all is added without ids, which the module records with null; some is recorded with its
        // id collection.
        engine.addObjectPersistenceListener(all);
        engine.addObjectPersistenceListener(some, ids);

        TestObjectModule users = new TestObjectModule("User");
        engine.addPersistenceModule(users);
        // Map equality compares entries only, so this checks which ids each listener was given,
        // not the order in which they were added.
        Map<IObjectPersistenceListener, Collection> expected = new LinkedHashMap<IObjectPersistenceListener, Collection>();
        expected.put(all, null);
        expected.put(some, ids);
        assertEquals(expected, users.listeners);
    }

    @Test
    public void moduleFailingInInitModuleIsDropped() throws Exception {
        TestObjectModule workItems = new TestObjectModule("WorkItem");
        TestObjectModule users = new TestObjectModule("User");
        workItems.failInit = true;
        PersistenceEngine engine = engine(workItems, users);
        // With false, the failing work item module is expected to be dropped and detached from the
        // engine, while the user module is still initialized and saves its state.
        engine.initModule(false);
        assertEquals(Collections.singletonList(users), new ArrayList(engine.getPersistenceModules()));
        assertNull(workItems.getPersistenceEngine());
        assertEquals(Arrays.asList("init false", "save"), users.calls);
        try {
            engine.getObjects(Collections.singleton(id("WorkItem", "WI-1")));
            fail();
        }
        catch (UnknownObjectException e) {
            // expected: no module manages work items any more
        }
        engine.dispose();
    }

    @Test
    public void disposeGoesOnPastFailingModulesAndRethrowsTheFirstFailure() {
        TestObjectModule first = new TestObjectModule("WorkItem");
        TestObjectModule second = new TestObjectModule("User");
        TestObjectModule third = new TestObjectModule("Project");
        // The first failure is checked by identity, so the second failure must not replace it.
        RuntimeException firstFailure = new IllegalStateException("first");
        first.failDispose = firstFailure;
        second.failDispose = new IllegalStateException("second");
        PersistenceEngine engine = engine(first, second, third);
        try {
            engine.dispose();
            fail();
        }
        catch (IllegalStateException e) {
            assertSame(firstFailure, e);
        }
        assertTrue(second.calls.contains("dispose"));
        // Both later modules must still be disposed even though earlier ones threw.
        assertTrue(third.calls.contains("dispose"));
    }

    private static IObjectPersistenceListener listener() {
        // The proxy gives identity equals and hashCode, so two listeners are distinct map keys;
        // every other call returns null.
        return (IObjectPersistenceListener) Proxy.newProxyInstance(PersistenceEngineTest.class.getClassLoader(),
                new Class[] { IObjectPersistenceListener.class },
                (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0] : null);
    }
}
