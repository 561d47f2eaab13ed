/*
 * Marker thread context whose key is its own class; isIn delegates to the inherited isIn with that
 * key.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class RawRevisionMapContext extends ThreadBasicContext
{
   @NotNull
   private static final Class CTX_ID = RawRevisionMapContext.class;

   public static boolean isIn()
   {
      return isIn(CTX_ID);
   }
}
