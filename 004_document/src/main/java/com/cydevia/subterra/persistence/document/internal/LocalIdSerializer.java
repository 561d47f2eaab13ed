/*
 * Turns LocalId values into bytes and back through a dictionary-backed string serializer. For
 * attachment ids, serialize inserts "attachment" after the first '#' and deserialize removes it
 * again. On reading, every '#' beyond those that separate containers is swapped for a random
 * unique key before LocalId parsing. Afterwards the key is turned back into '#' in the object
 * names of the id and of each of its containers.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.UUID;
import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IObjectSerializer;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalIdSerializer implements IObjectSerializer {
  
  private static final char[] SEPARATORS =  { '}', '#', '%' };
  
  private static final String ATTACHMENT = "{Attachment}";
  private static final String ATTACH = "attachment";
  
  @NotNull
  private final DictionarySerializer dict;

  public LocalIdSerializer(@NotNull Dictionary dict) {
    this.dict = new DictionarySerializer(dict, SEPARATORS);
  }

  @Override
  @NotNull
  public byte[] serialize(@Nullable Object o) throws IOException {
    // null is written as an empty array, and an empty array reads back as null, so the two match.
    if (o == null)
      return EMPTY_BYTE_ARRAY;
    
    // Any object that is not a LocalId fails this cast with a ClassCastException.
    String s = ((LocalId)o).toNormalizedString();
    if (s.startsWith(ATTACHMENT)) {
      int i = s.indexOf('#');
      if (i > 0) {
        // Text up to and including the first '#' is kept, then "attachment", then the rest;
        // deserialize drops exactly that many characters after the same '#'.
        s = s.substring(0, i + 1) + ATTACH + s.substring(i + 1);
      }
    }
    
    return dict.serialize(s);
  }

  @Override
  @Nullable
  public Object deserialize(
      @NotNull byte[] bytes) throws IOException, ClassNotFoundException {
    if (bytes.length == 0)
      return null;
    
    String s = (String)dict.deserialize(bytes);
    if (s == null)
      return null;
    
    if (s.startsWith(ATTACHMENT)) {
      int i = s.indexOf('#');
      if (i > 0) {
        s = s.substring(0, i + 1) + s.substring(i + 1 + ATTACH.length());
      }
    }
    
    final String[] keyRef = new String[1];
    // The count is the number of '{' minus one: with one '{' it is 0 and subst starts replacing at
    // the first '#'; each further '{' lets one more '#' through unchanged. With no '{' it is -1,
    // which acts like 0.
    int numOfContainers = -1;
    for (int i = s.indexOf("{"); i >= 0; i = s.indexOf("{", i + 1)) {
      numOfContainers++;
    }
    
    // Any '#' past the container ones belongs to an object name. It is swapped for a unique key
    // before parsing and restored afterwards. An escaped form marks them itself and is parsed as is.
    if (s.indexOf('\\') < 0)
      s = subst(s, keyRef, numOfContainers);
    
    ILocalId id = LocalId.getLocalIdFromString(s);
    if (keyRef[0] != null)
      id = desubst(id, keyRef[0]);

    return id;
  }

  @NotNull
  private String subst(
      @NotNull String s, @NotNull final String[] keyRef, int numOfContainers) {
    int first = s.indexOf('#');
    // Skips numOfContainers '#' marks, then replaces the next one and recurses; the rescan from
    // the start reaches the following '#' because the replaced one is gone. One key is drawn per
    // call and reused.
    for (int i = 0; i < numOfContainers && first >= 0; ++i, first = s.indexOf('#', first + 1));
    if (first >= 0) {
      if (keyRef[0] == null) {
        keyRef[0] = UUID.nextUUID();
      }
      s = s.substring(0, first) + keyRef[0] + s.substring(first + 1);
      s = subst(s, keyRef, numOfContainers);

    }
    return s;
  }

  @NotNull
  private ILocalId desubst(
      @NotNull ILocalId id,
      @NotNull String key) {
    // Containers are restored first so the rebuilt id gets the restored chain; prototype and
    // revision are carried over through the matching LocalId factory.
    ILocalId containerId = id.getContainerId();
    if (containerId != null)
      containerId = desubst(containerId, key);
    String s = id.getObjectName();
    s = desubst(s, key);
    
    String p = id.getPrototypeName();
    String r = id.getRevision();
    if (containerId != null) {
      return r != null
          ? LocalId.getLocalIdWithContainerAndRevision(p, containerId, s, r)
          : LocalId.getLocalIdWithContainer(p, containerId, s);
    }

    return r != null
        ? LocalId.getLocalIdWithRevision(p, s, r)
        : LocalId.getLocalId(p, s);
  }

  @NotNull
  private String desubst(
      @NotNull String s, @NotNull String key) {
    // Replaces every occurrence of the key, one per recursive call.
    int ix = s.indexOf(key);
    if (ix >= 0) {
      s = s.substring(0, ix) + '#' + s.substring(ix + key.length());
      s = desubst(s, key);
    }
    return s;
  }

  public void wakeUp(
      boolean wakeup) throws IOException {
    dict.wakeUp(wakeup);
  }
}
