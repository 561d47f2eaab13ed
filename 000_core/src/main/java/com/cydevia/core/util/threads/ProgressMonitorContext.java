package com.cydevia.core.util.threads;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * A thread context that tells long work whether its progress monitor was canceled; the work asks
 * with {@link #checkCanceled()}, which ends it with a {@link CancellationException}.
 */
public class ProgressMonitorContext extends ThreadValueContext<BooleanSupplier> {

    /**
     * @param canceled answers whether the monitor of the work was canceled, e.g.
     *                 {@code monitor::isCanceled}
     */
    public ProgressMonitorContext(BooleanSupplier canceled) {
        super(canceled);
    }

    /**
     * @throws CancellationException when the monitor of the innermost context of the current
     *                               thread was canceled
     */
    public static void checkCanceled() {
        BooleanSupplier canceled = getContextValue(ProgressMonitorContext.class);
        if (canceled != null && canceled.getAsBoolean()) {
            throw new CancellationException("Canceled");
        }
    }

    /**
     * Rethrows the cancellation that the throwable is or that it was caused by (e.g. wrapped in
     * the ExecutionException of a worker's future); does nothing for other throwables.
     */
    public static void maybeRethrowCanceled(Throwable th) {
        for (Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof CancellationException) {
                throw (CancellationException) t;
            }
        }
    }
}
