/*
 * Serializable base for reindex commands, holding an index name and a copy of the SubterraURI
 * list. toString resolves each URI through the platform's IObjectResolver and summarises how many
 * objects fall into each project.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * base class for reindex commands
 */
public abstract class ReindexCommand implements Serializable
{
   private static final long serialVersionUID = 2375900556254701729L;
   protected final String index;
   protected final List<SubterraURI> uris;

   public ReindexCommand(@NotNull String index, @NotNull List<SubterraURI> uris)
   {
      this.index = index;
      // defensive copy of the passed list
      this.uris = new ArrayList<SubterraURI>(uris);
   }

   @Override
   public String toString()
   {
      // Every call resolves every URI again, so its cost grows with the size of the list.
      IObjectResolver resolver = PlatformContext.getPlatform().lookupService(IObjectResolver.class);
      // This LinkedHashMap uses access order, so each get moves that project to the end and the
      // output follows each project's last occurrence: URIs in A, B, A print as 1 in 'B', 2 in
      // 'A'.
      Map<String, long[]> countMap = new LinkedHashMap<String, long[]>(uris.size(), 0.75f, true);
      for (SubterraURI uri : uris)
      {
         IObjectId objectId = resolver.getObjectIdForSubterraURI(uri);
         String project = objectId.getContextId().getContextName();
         // The long[1] serves as a mutable counter, so an increment needs no second put.
         long[] countRef = countMap.get(project);
         if (countRef == null)
         {
            countRef = new long[1];
            countMap.put(project, countRef);
         }
         countRef[0]++;
      }
      StringBuilder sb = new StringBuilder("[");
      // For example "[3 document(s): 1 in 'B', 2 in 'A']" when the index is named document.
      sb.append(uris.size()).append(" ").append(index).append("(s): ");
      Iterator<Map.Entry<String, long[]>> i = countMap.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry<String, long[]> e = i.next();
         String project = e.getKey();
         long count = e.getValue()[0];
         sb.append(count);
         // A null context name is reported as global.
         if (project != null)
         {
            sb.append(" in '").append(project).append("'");
         }
         else
         {
            sb.append(" global");
         }
         if (i.hasNext())
         {
            sb.append(", ");
         }
      }
      sb.append("]");
      return sb.toString();
   }
}
