/*
 * Tracks when a named location existed, as an ascending list of revisions where it was created or
 * deleted in turn. Deleting cascades down to all child nodes. A create or delete that is not newer
 * than the last recorded revision is logged, not recorded.
 */
package com.cydevia.subterra.persistence.document.internal;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LHCHistoryNode extends LHCNode {

    private static final long serialVersionUID = -9132060584112365918L;
    private static final Logger log = Logger.getLogger(LHCHistoryNode.class);

    public LHCHistoryNode(@NotNull String name) {
        super(name);
    }

    @NotNull
    @Override
    protected LHCNode newChildNode(@NotNull String name) {
        return new LHCHistoryNode(name);
    }

    @Override
    public boolean exists(final long rev) {
        int i = 0;
        // Counts recorded revisions at or before rev. revs alternates create, delete, create and
        // so on, and is sorted because entries are only appended when newer.
        while (i < this.revs.length && this.revs[i] <= rev) {
            i++;
        }
        // An odd count means the last event up to rev was a create. With revs [3, 7], rev 5 counts
        // 1 and exists, rev 7 counts 2 and does not, and rev 2 counts 0 and does not.
        if ((i & 1) == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void create(final long rev) {
        boolean exists = exists(rev);
        if (!exists) {
            final long lastRev = getLastRevision();
            // Only a strictly newer revision is appended, which keeps revs sorted. Creating again
            // at an earlier or equal revision is logged as an error.
            if (rev > lastRev) {
                addRevision(rev);
            } else {
                log.error(String.format(
                        "Unexpected create! (loc: %s, rev: %d, lastRev: %d)",
                        toString(),
                        rev,
                        lastRev));
            }
        }
    }

    @Override
    public void delete(final long rev) {
        deleteLocation(rev);
        // Children are deleted at the same revision whatever their own state, because
        // deleteLocation ignores nodes that do not exist at rev.
        for (LHCNode child: this.children) {
            child.delete(rev);
        }
    }

    private void deleteLocation(final long rev) {
        boolean exists = exists(rev);
        if (exists) {
            final long lastRev = getLastRevision();
            // Deleting at the very revision of the last create fails here: with revs [3],
            // delete(3) sees the node exists, but 3 is not above 3, so it logs an error.
            if (rev > lastRev) {
                addRevision(rev);
            } else {
                log.error(String.format(
                        "Unexpected delete! (loc: %s, rev: %d, lastRev: %d)",
                        toString(),
                        rev,
                        lastRev));
            }
        }
    }

}
