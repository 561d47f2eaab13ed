/*
 * Thread value context whose key is its own class; isStartup is true only when the stored value is
 * Boolean.TRUE, so a null value counts as false.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;

public class StartupContext extends ThreadValueContext<Boolean>
{
   @NotNull
   private static final Class CTX_ID = StartupContext.class;

   public StartupContext(boolean startup)
   {
      super(startup);
   }

   public static boolean isStartup()
   {
      return Boolean.TRUE.equals(getContextValue(CTX_ID));
   }
}
