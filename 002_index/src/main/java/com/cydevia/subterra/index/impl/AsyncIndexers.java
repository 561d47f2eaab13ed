/*
 * Bundles the history creator and the attachment indexer that run after a write, together with
 * whether they run inside the context or at its end. run triggers both, attachment indexing first,
 * only when contextEnd matches inContext.
 */
package com.cydevia.subterra.index.impl;

public class AsyncIndexers
{
    public final DBHistoryCreator historyCreator;
    public final AttachmentIndexer attachmentIndexer;
    private final boolean inContext;
    private final boolean startup;

    public AsyncIndexers(DBHistoryCreator historyCreator, AttachmentIndexer attachmentIndexer, boolean inContext, boolean startup)
    {
        this.historyCreator = historyCreator;
        this.attachmentIndexer = attachmentIndexer;
        this.inContext = inContext;
        this.startup = startup;
    }

    public void run(boolean contextEnd)
    {
        // Example: with inContext false, run(false) does nothing and run(true) runs both creators.
        if (inContext == contextEnd)
        {
            attachmentIndexer.create();
            historyCreator.create();
        }
    }

    public boolean isStartup()
    {
        return this.startup;
    }
}
