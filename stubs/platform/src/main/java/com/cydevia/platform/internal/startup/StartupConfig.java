// Stands in for the host platform's API: the platform's startup settings.
package com.cydevia.platform.internal.startup;

/**
 * The numbers of worker threads of the indexing phases. Each is read from a system property and is
 * the number of processors when the property is not set.
 */
public final class StartupConfig {

    private StartupConfig() {
    }

    public static int getNumOfWorkersObjectIndexing() {
        return getNumOfWorkers("com.cydevia.platform.startup.workers.objectIndexing");
    }

    public static int getNumOfWorkersDbHistory() {
        return getNumOfWorkers("com.cydevia.platform.startup.workers.dbHistory");
    }

    public static int getNumOfWorkersAttachmentIndexer() {
        return getNumOfWorkers("com.cydevia.platform.startup.workers.attachmentIndexer");
    }

    private static int getNumOfWorkers(String property) {
        return Integer.getInteger(property, Runtime.getRuntime().availableProcessors());
    }
}
