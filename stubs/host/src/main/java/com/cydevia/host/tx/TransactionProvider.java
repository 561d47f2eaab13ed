// Stand-in for the host platform's transaction manager, which the host hands to the persistence
// engine as its ITransactionProvider: one transaction per thread.
package com.cydevia.host.tx;

import com.cydevia.subterra.persistence.ITransactionProvider;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Begins, commits and rolls back the transaction of the calling thread. getTransaction returns it
 * until its completion has run, and null outside a transaction.
 */
public class TransactionProvider implements ITransactionProvider {

    private final ThreadLocal<HostTransaction> current = new ThreadLocal<HostTransaction>();

    @Override
    public Transaction getTransaction() {
        return current.get();
    }

    /**
     * Begins a transaction on this thread; its file changes become one revision made by author
     * with message.
     */
    public HostTransaction begin(String author, String message) {
        if (current.get() != null) {
            throw new IllegalStateException("Thread already has a transaction");
        }
        HostTransaction tx = new HostTransaction(this, author, message);
        current.set(tx);
        return tx;
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        getCurrent().commit();
    }

    public void rollback() throws SystemException {
        getCurrent().rollback();
    }

    private HostTransaction getCurrent() {
        HostTransaction tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        return tx;
    }

    void ended(HostTransaction tx) {
        if (current.get() == tx) {
            current.remove();
        }
    }
}
