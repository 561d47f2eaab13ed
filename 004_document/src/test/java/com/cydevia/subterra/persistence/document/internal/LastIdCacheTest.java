/*
 * Checks that LastIdCache keeps, for each prototype and container, the highest number it has seen,
 * and that add reports whether that number rose. The ids cover work items in two projects, a
 * module, an attachment whose name starts with a number, a name starting with an asterisk and an
 * id without a container.
 */
package com.cydevia.subterra.persistence.document.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;

import org.junit.Test;

public class LastIdCacheTest {

    @Test
    public void keepsTheHighestNumberPerPrototypeAndContainer() {
        LastIdCache cache = new LastIdCache();
        ILocalId p = LocalId.getLocalId("Project", "p");
        ILocalId q = LocalId.getLocalId("Project", "q");

        assertTrue(cache.add(LocalId.getLocalIdWithContainer("WorkItem", p, "WI-12")));
        // WI-9 and a repeat of WI-12 do not raise the stored 12, so add returns false for both.
        assertFalse(cache.add(LocalId.getLocalIdWithContainer("WorkItem", p, "WI-9")));
        assertFalse(cache.add(LocalId.getLocalIdWithContainer("WorkItem", p, "WI-12")));
        assertTrue(cache.add(LocalId.getLocalIdWithContainer("WorkItem", q, "WI-3")));
        assertTrue(cache.add(LocalId.getLocalIdWithContainer("Module", p, "M-40")));
        // The number taken is the leading 7, as the Attachment assert below shows, not the later
        // digits.
        assertTrue(cache.add(LocalId.getLocalIdWithContainer("Attachment", p, "7-report-2024.pdf")));
        // A name starting with * is not counted: the last id for WorkItem in p stays 12.
        assertFalse(cache.add(LocalId.getLocalIdWithContainer("WorkItem", p, "*WI-99")));
        // An id without a container gets its own entry, read back with a null container.
        assertTrue(cache.add(LocalId.getLocalId("WorkItem", "WI-5")));

        assertEquals(12, cache.getLastId("WorkItem", p));
        // Containers are told apart by their names only.
        assertEquals(12, cache.getLastId("WorkItem", LocalId.getLocalIdWithRevision("Other", "p", "4")));
        assertEquals(3, cache.getLastId("WorkItem", q));
        assertEquals(40, cache.getLastId("Module", p));
        assertEquals(7, cache.getLastId("Attachment", p));
        assertEquals(5, cache.getLastId("WorkItem", null));
        // A pair that was never added reads as 0.
        assertEquals(0, cache.getLastId("Module", q));
    }
}
