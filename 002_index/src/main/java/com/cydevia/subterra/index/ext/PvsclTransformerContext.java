/*
 * Binds an IPvsclTransformer through ThreadValueContext under this class as key. getTransformer
 * returns that transformer or, when none is bound, a default. The default turns spaces in the
 * title into underscores and appends an underscore and the id, e.g. id "F1" with title "My
 * Feature" gives "My_Feature_F1", and a null title gives "_F1".
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PvsclTransformerContext extends ThreadValueContext<PvsclTransformerContext.IPvsclTransformer>
{
    @NotNull
    private final static Class CTX_ID = PvsclTransformerContext.class;
    
    private static final String PVSCL_SEPARATOR_TITLE_ID = "_";     //$NON-NLS-1$

    public PvsclTransformerContext(@NotNull IPvsclTransformer transformer)
    {
        super(transformer);
    }

    
    @NotNull
    public static IPvsclTransformer getTransformer()
    {
        IPvsclTransformer transformer = (IPvsclTransformer)getContextValue(CTX_ID);
        
        // Without a bound transformer, each call creates a new default instance.
        return transformer != null ? transformer : new IPvsclTransformer()
        {
            @Override
            public String transform(@NotNull String id, @Nullable String title)
            {
                return new StringBuilder(title != null ? title.replaceAll(" ", PVSCL_SEPARATOR_TITLE_ID) : "")  //$NON-NLS-1$//$NON-NLS-2$
                                    .append(PVSCL_SEPARATOR_TITLE_ID).append(id).toString();
            }
        };
    }

    
    public interface IPvsclTransformer
    {
        public String transform(@NotNull String id, @Nullable String title);
    }
}
