/*
 * Base of a tree of named nodes, each with a revision list and child nodes, both kept in arrays.
 * Subclasses decide what the revisions mean, through exists, create and delete, and which node
 * type newChildNode returns. copyTo rebuilds the children that exist at one revision under another
 * node at another revision.
 */
package com.cydevia.subterra.persistence.document.internal;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LHCNode implements Serializable {

    private static final long serialVersionUID = 1117549358649436400L;

    @NotNull
    protected final String name;

    /**
     * Starts empty and only grows at the end through addRevision, so getLastRevision returns -1
     * for a node with no revisions.
     */
    @NotNull
    protected long[] revs = new long[0];

    @NotNull
    protected LHCNode[] children = new LHCNode[0];

    public LHCNode(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String name() {
        return this.name;
    }

    @NotNull
    public LHCNode[] children() {
        return this.children;
    }

    protected long getLastRevision() {
        return this.revs.length > 0 ? this.revs[this.revs.length - 1] : -1;
    }

    protected void addRevision(final long rev) {
        // Grows the array by one each time, copying every revision already recorded.
        this.revs = Arrays.copyOf(this.revs, this.revs.length + 1);
        this.revs[this.revs.length - 1] = rev;
    }

    @Nullable
    public LHCNode peekChild(@NotNull String name) {
        // Matches names in the order children were added; the linear scan is fine because
        // trackChild never adds a second child with the same name.
        for (LHCNode child: this.children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    @NotNull
    public LHCNode trackChild(@NotNull String name) {
        LHCNode child = peekChild(name);
        if (child == null) {
            child = newChildNode(name);
            // Adds the new child at the end and copies the array, so any array returned earlier by
            // children() no longer shows it.
            this.children = Arrays.copyOf(this.children, this.children.length + 1);
            this.children[this.children.length - 1] = child;
        }
        return child;
    }

    @NotNull
    protected abstract LHCNode newChildNode(@NotNull String name);

    public abstract boolean exists(final long rev);

    public abstract void create(final long rev);

    public abstract void delete(final long rev);

    /**
     * Copies only the children of this node, not the node itself. Each child existing at fromRev
     * gets a matching child under to, created at toRev, and the copy recurses into it. Children
     * that do not exist at fromRev are skipped together with everything below them.
     */
    public void copyTo(final long fromRev, @NotNull final LHCNode to, final long toRev) {
        for (LHCNode child: this.children) {
            if (child.exists(fromRev)) {
                LHCNode toChild = to.trackChild(child.name());
                toChild.create(toRev);
                child.copyTo(fromRev, toChild, toRev);
            }
        }
    }

    @Override
    public String toString() {
        // Shows this node and only one level of children. A node a with revs [1, 5] and children b
        // [2] and c [3] prints as a[1, 5](b[2], c[3]).
        StringBuilder sb = new StringBuilder();
        toStringShallow(sb);
        sb.append('(');
        for (int i = 0; i < this.children.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            this.children[i].toStringShallow(sb);
        }
        sb.append(')');
        return sb.toString();
    }

    private void toStringShallow(StringBuilder sb) {
        sb.append(this.name).append(Arrays.toString(this.revs));
    }

}
