/*
 * Checks that context, local and object ids are written with toNormalizedString and read back to
 * equal ids. The cases cover container nesting, revisions at both levels, escaped control
 * characters, prototype-less strings resolved level by level, and rejection of malformed strings.
 */
package com.cydevia.subterra.base.data.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IdsTest {

    @Test
    public void objectIdIsFormattedAndParsedBack() {
        IContextId ctx = ContextId.getContextIdFromClusterAndContextWithBaseline("c1", "proj", "bl");
        ILocalId container = LocalId.getLocalId("Module", "Spec");
        IObjectId id = ObjectId.getCrossContextObjectId(ctx,
                LocalId.getLocalIdWithContainerAndRevision("WorkItem", container, "WI-1", "5"));

        String s = id.toNormalizedString();
        // Reading the expected string: "/c1/proj/bl" is cluster, context and baseline; "$" ends
        // the context; "{WorkItem}" is the prototype; "{Module}Spec" is the container; "#" starts
        // the object name; "%5" is the revision.
        assertEquals("/c1/proj/bl${WorkItem}{Module}Spec#WI-1%5", s);
        IObjectId parsed = ObjectId.getObjectIdFromString(s);
        assertEquals(id, parsed);
        assertEquals("bl", parsed.getContextId().getBaseline());
        assertEquals("Spec", parsed.getLocalId().getContainerId().getObjectName());
        assertEquals(LocalId.getLocalIdWithContainer("WorkItem", container, "WI-1"), parsed.getLocalId().removeRevision());

        // A revision on the container is written right after the container's name, before the "#",
        // and still parses back to an equal id.
        ILocalId inRevision = LocalId.getLocalIdWithContainer("WorkItem", container.setRevision("3"), "WI-1");
        assertEquals("{WorkItem}{Module}Spec%3#WI-1", inRevision.toNormalizedString());
        assertEquals(inRevision, LocalId.getLocalIdFromString(inRevision.toNormalizedString()));
    }

    @Test
    public void controlCharactersInNamesAreEscapedAndReadBack() {
        String odd = "a$b{c}d#e%f/g\\h";
        ILocalId inner = LocalId.getLocalId("Folder", "f#1");
        ILocalId container = LocalId.getLocalIdWithContainer("Module", inner, odd);
        IObjectId id = ObjectId.getCrossContextObjectId(
                ContextId.getContextIdFromContextWithBaseline("my/proj", "b$1"),
                LocalId.getLocalIdWithContainerAndRevision("Work{Item}", container, odd, "7%"));

        String s = id.toNormalizedString();
        // Every $ { } # % / and backslash inside a name gets a backslash in front, so only
        // unescaped characters act as separators. The slash in "my/proj" is escaped, so it cannot
        // be mistaken for the one before the baseline.
        assertEquals("my\\/proj/b\\$1${Work\\{Item\\}}{Module}{Folder}f\\#1#a\\$b\\{c\\}d\\#e\\%f\\/g\\\\h"
                + "#a\\$b\\{c\\}d\\#e\\%f\\/g\\\\h%7\\%", s);
        assertEquals(id, ObjectId.getObjectIdFromString(s));
    }

    @Test
    public void prototypeLessStringsAskTheResolverPerLevel() {
        ILocalId container = LocalId.getLocalId("Module", "Spec");
        IObjectId id = ObjectId.getCrossContextObjectId(ContextId.getContextIdFromContext("proj"),
                LocalId.getLocalIdWithContainer("WorkItem", container, "WI-1"));
        // The prototype-less form drops every braced prototype and keeps only the container and
        // object names.
        assertEquals("proj$Spec#WI-1", id.toPrototypeLessNormalizedString());

        final List<String> asked = new ArrayList<String>();
        LocalId.IPrototypeResolver resolver = new LocalId.IPrototypeResolver() {
            public String getPrototype(ILocalId containerId, String objectName, int parentLevel) {
                asked.add(objectName + "@" + parentLevel);
                return parentLevel == 0 ? "WorkItem" : "Module";
            }
        };
        assertEquals(id, ObjectId.getObjectIdFromPrototypeLessString("proj$Spec#WI-1", resolver));
        // The resolver is asked for the container's prototype first, at parentLevel 1, and for the
        // object's prototype last, at level 0.
        assertEquals("[Spec@1, WI-1@0]", asked.toString());
    }

    @Test
    public void contextIdsWithClusterAndBaseline() {
        IContextId global = ContextId.getGlobalContextId("c1");
        assertEquals("/c1/", global.toNormalizedString());
        assertEquals(global, ContextId.getContextIdFromString("/c1/"));
        // An empty string parses to a context whose context name is null.
        assertNull(ContextId.getContextIdFromString("").getContextName());

        IContextId ctx = ContextId.getContextIdFromString("/c1/proj/bl");
        assertEquals("c1", ctx.getClusterName());
        assertEquals("proj", ctx.getContextName());
        assertEquals("bl", ctx.getBaseline());
        // Removing the cluster also drops the leading slash, leaving "proj/bl".
        assertEquals("proj/bl", ctx.removeClusterName().toNormalizedString());
        assertEquals("/c2/proj", ctx.removeBaseline().setClusterName("c2").toNormalizedString());
    }

    @Test
    public void badStringsAreRefused() {
        // Each string is malformed in its own way, such as a brace that is never opened or never
        // closed, a blank prototype, or a prototype with no object name; each must throw
        // IllegalArgumentException.
        String[] bad = {"Task}x", "{Task", "{ }x", "{Task}", "{Task}\\$x#", "/c1$x{Task}y"};
        for (String s : bad) {
            try {
                ObjectId.getObjectIdFromString(s);
                fail("accepted " + s);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A baseline on the global context is refused.
            ContextId.getGlobalContextId().setBaseline("bl");
            fail("global context with baseline");
        } catch (IllegalArgumentException expected) {
        }
    }
}
