package com.cydevia.subterra.persistence.reference.impl;

import static org.junit.Assert.assertEquals;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.DefaultObjectResolver;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.persistence.internal.PersistenceEngine;

import org.junit.Test;

public class DelegatingReferenceResolverTest {

    private final IObjectResolver objectResolver = new DefaultObjectResolver("data-service", "data-service");
    private final DelegatingReferenceResolver resolver;

    private final IContextId p1 = ContextId.getContextIdFromClusterAndContext("c1", "P1");
    private final IContextId p2 = ContextId.getContextIdFromClusterAndContext("c1", "P2");

    public DelegatingReferenceResolverTest() {
        PersistenceEngine engine = new PersistenceEngine();
        engine.setObjectResolver(objectResolver);
        resolver = new DelegatingReferenceResolver(engine);
    }

    /** Serializes the reference from an object in the referring context, checks the stored form and reads it back. */
    private void assertRoundTrip(IContextId context, ILocalId localId, IContextId referringContext, String stored) throws Exception {
        SubterraURI uri = objectResolver.getSubterraURIForObjectId(context, localId);
        String ref = resolver.serializeReference(uri, referringContext);
        assertEquals(stored, ref);
        SubterraURI protoURI = objectResolver.getSubterraURIForDataPrototypeName(localId.getPrototypeName());
        assertEquals(uri, resolver.deserializeReference(ref, protoURI, referringContext));
    }

    @Test
    public void referencesAreStoredRelativeToTheReferringContextAndReadBack() throws Exception {
        ILocalId workItem = LocalId.getLocalId("WorkItem", "WI-1");
        // context: dropped in the same context, kept without the cluster in another one
        assertRoundTrip(p1, workItem, p1, "WI-1");
        assertRoundTrip(p1, workItem, p2, "P1$WI-1");
        // global context: dropped, restored as the global context of the referrer's cluster
        assertRoundTrip(ContextId.getGlobalContextId("c1"), LocalId.getLocalId("User", "jdoe"), p2, "jdoe");
        // project context: dropped, restored from the project's own name
        assertRoundTrip(p1, LocalId.getLocalId("Project", "P1"), p2, "P1");
        // global and project context of another cluster: kept
        assertRoundTrip(ContextId.getGlobalContextId("c2"), LocalId.getLocalId("User", "jdoe"), p2, "/c2/$jdoe");
        assertRoundTrip(ContextId.getContextIdFromClusterAndContext("c2", "P3"), LocalId.getLocalId("Project", "P3"), p2, "/c2/P3$P3");
        // container: the prototypes of the object and of its container are restored
        assertRoundTrip(p1, LocalId.getLocalIdWithContainer("Comment", workItem, "3"), p1, "WI-1#3");
    }

    @Test
    public void prototypeWithoutResolverIsStoredAsTheFullUri() throws Exception {
        SubterraURI uri = objectResolver.getSubterraURIForObjectId(p1, LocalId.getLocalId("Document", "Specification"));
        assertRoundTrip(p1, LocalId.getLocalId("Document", "Specification"), p1, uri.toString());
    }
}
