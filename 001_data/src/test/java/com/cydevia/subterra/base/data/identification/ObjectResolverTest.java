/*
 * Checks that the resolver turns object ids and prototype names into Subterra URIs and back. It
 * also checks that a URI's plain string and its ASCII form parse to equal URIs, and that URIs of a
 * foreign scheme or the wrong kind are refused.
 */
package com.cydevia.subterra.base.data.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.subterra.base.SubterraURI;

import java.net.URISyntaxException;

import org.junit.Test;

public class ObjectResolverTest {

    private final DefaultObjectResolver resolver = new DefaultObjectResolver("data-service", "data-service");

    private final IObjectId id = ObjectId.getCrossContextObjectId(ContextId.getContextIdFromContext("proj"),
            LocalId.getLocalIdWithRevision("WorkItem", "WI-1", "12"));

    @Test
    public void objectIdAndPrototypeNameGoToUriAndBack() throws Exception {
        SubterraURI uri = resolver.getSubterraURIForObjectId(id);
        // The object URI is "subterra:" followed by the service name, the "objects:" kind and the
        // id's normalized string.
        assertEquals("subterra:data-service:objects:proj${WorkItem}WI-1%12", uri.toString());
        assertEquals(id, resolver.getObjectIdForSubterraURI(uri));

        SubterraURI read = SubterraURI.getSubterraURI(uri.toString());
        assertEquals(uri, read);
        // Equal URIs must also share a hash code, or a reparsed URI would miss entries keyed by
        // the original in a hash map.
        assertEquals(uri.hashCode(), read.hashCode());
        assertEquals(id, resolver.getObjectIdForSubterraURI(read));

        SubterraURI proto = resolver.getSubterraURIForDataPrototypeName("WorkItem");
        assertEquals("subterra:data-service:prototype:WorkItem", proto.toString());
        assertEquals("WorkItem", resolver.getDataPrototypeNameForSubterraURI(SubterraURI.fromString(proto.toString())));
    }

    @Test
    public void uriFormRoundTripsWithEscapedCharacters() throws Exception {
        IObjectId odd = ObjectId.getContextLessObjectId(LocalId.getLocalIdWithRevision("Page", "a b#c\\d%é", "3"));
        SubterraURI uri = resolver.getSubterraURIForObjectId(odd);
        String ascii = uri.toURI().toASCIIString();
        // The ASCII form may hold only printable characters from 0x21 to 0x7e, so the space and
        // the accented letter in the name must come out escaped.
        assertTrue(ascii, ascii.matches("[\\x21-\\x7e]*"));

        SubterraURI back = SubterraURI.getSubterraURI(ascii);
        assertEquals(uri, back);
        assertEquals(odd, resolver.getObjectIdForSubterraURI(back));
    }

    @Test
    public void foreignUrisAreRefused() throws Exception {
        try {
            // A URI with a scheme other than subterra fails with URISyntaxException, not
            // IllegalArgumentException.
            SubterraURI.getSubterraURI("http://host/objects:{P}x");
            fail();
        } catch (URISyntaxException expected) {
        }
        try {
            // A prototype URI is not an object URI, and an object URI is not a prototype URI
            // (below); the resolver rejects each with IllegalArgumentException.
            resolver.getObjectIdForSubterraURI(resolver.getSubterraURIForDataPrototypeName("WorkItem"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.getDataPrototypeNameForSubterraURI(resolver.getSubterraURIForObjectId(id));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
