// Stands in for the host platform's API: the platform's transaction service.
package com.cydevia.platform;

/**
 * Begins and ends the transaction of the current thread.
 */
public interface ITransactionService {

    void beginTx();

    /**
     * @param rollback true to roll the transaction back, false to commit it
     */
    void endTx(boolean rollback);
}
