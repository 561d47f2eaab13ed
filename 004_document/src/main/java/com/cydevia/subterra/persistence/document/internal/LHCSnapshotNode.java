/*
 * A node whose revisions are only added, never removed: create records a revision once, exists
 * scans the revs list linearly, and delete always throws. Children created through newChildNode
 * are snapshot nodes too, so a whole subtree behaves this way.
 */
package com.cydevia.subterra.persistence.document.internal;

import org.jetbrains.annotations.NotNull;

public class LHCSnapshotNode extends LHCNode {
  private static final long serialVersionUID = 1034579077417751832L;

  public LHCSnapshotNode(@NotNull String name) {
    super(name);
  }
  @Override
  @NotNull
  protected LHCNode newChildNode(@NotNull String name) {
    return new LHCSnapshotNode(name);
  }
  @Override
  public boolean exists(long revision) {
    for (long rev : revs) {
      if (rev == revision) {
        return true;
      }
    }
    return false;
  }
  @Override
  public void create(long rev) {
    if (exists(rev))
      return;
    addRevision(rev);
  }
  @Override
  public void delete(long rev) {
    throw new UnsupportedOperationException();
  }

}
