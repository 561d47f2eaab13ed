package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;

/**
 * <p/>
 * <b>DataObjectIndexContext</b> represents information about context of current indexing done by
 * {@link AbstractDocumentCreator}.
 * <p/>
 *
 */
public class DataObjectIndexContext extends ThreadValueContext<DataObjectIndexContext.DataObjectIndexConfig> {

    /**
     * The context value is looked up under this class object.
     */
    @NotNull
    private static final Class CTX_ID = DataObjectIndexContext.class;

    public DataObjectIndexContext(boolean reindexPhase, boolean fakeAsyncField) {
        super(new DataObjectIndexConfig(reindexPhase, fakeAsyncField));
    }

    /**
     * Whether we are currently performing "reindexPhase".
     */
    public static boolean isReindexPhase() {
        DataObjectIndexConfig config = (DataObjectIndexConfig) getContextValue(CTX_ID);
        // When no config is found for the thread, both queries return false. Lookups then behave
        // as a normal, non-fake read.
        return config != null ? config.reindexPhase : false;
    }

    /**
     * Whether current field is "fake async field", i.e. an async field whose value is not computed in this phase.
     */
    public static boolean isFakeAsyncField() {
        DataObjectIndexConfig config = (DataObjectIndexConfig) getContextValue(CTX_ID);
        return config != null ? config.fakeAsyncField : false;
    }

    /**
     * Fields are public and mutable; the context takes the object as constructed.
     */
    public static class DataObjectIndexConfig {
        public boolean reindexPhase;
        public boolean fakeAsyncField;

        public DataObjectIndexConfig(boolean reindexPhase, boolean fakeAsyncField) {
            this.reindexPhase = reindexPhase;
            this.fakeAsyncField = fakeAsyncField;
        }
    }

}
