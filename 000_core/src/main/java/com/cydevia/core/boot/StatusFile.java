package com.cydevia.core.boot;

/**
 * The start-up status of the server. The boot of the host sets it; "Started OK" tells that the
 * server has started.
 */
public final class StatusFile {

    private static final String STARTED_OK = "Started OK";

    private static final StatusFile INSTANCE = new StatusFile();

    private String status = "Starting";

    private StatusFile() {
    }

    public static StatusFile getInstance() {
        return INSTANCE;
    }

    public synchronized String getStatus() {
        return status;
    }

    /**
     * Sets the status and wakes the threads waiting for the start.
     */
    public synchronized void setStatus(String status) {
        this.status = status;
        notifyAll();
    }

    /**
     * Blocks until the status is "Started OK".
     */
    public synchronized void waitUntilStartedOk() {
        while (!STARTED_OK.equals(status)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }
}
