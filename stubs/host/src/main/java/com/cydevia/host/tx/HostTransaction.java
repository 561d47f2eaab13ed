// Stand-in for a transaction of the host platform's transaction manager: the JTA transaction that
// the host hands to the persistence engine through ITransactionProvider.
package com.cydevia.host.tx;

import com.cydevia.core.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * A transaction of one thread. The synchronizations run at completion: beforeCompletion while the
 * transaction is still active (a failure there rolls it back), afterCompletion with the final
 * status. The author and message become the meta data of the file storage revision made at commit.
 */
public class HostTransaction implements Transaction {

    private static final Logger log = Logger.getLogger(HostTransaction.class);

    private final TransactionProvider provider;
    private final String author;
    private final String message;
    private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
    private int status = Status.STATUS_ACTIVE;

    HostTransaction(TransactionProvider provider, String author, String message) {
        this.provider = provider;
        this.author = author;
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            rollback();
            throw new RollbackException("Transaction was marked for rollback");
        }
        checkActive();
        try {
            // A synchronization may register another one while this runs.
            for (int i = 0; i < synchronizations.size(); i++) {
                synchronizations.get(i).beforeCompletion();
            }
        } catch (RuntimeException e) {
            rollback();
            throw (RollbackException) new RollbackException("beforeCompletion failed").initCause(e);
        }
        complete(Status.STATUS_COMMITTED);
    }

    @Override
    public void rollback() throws IllegalStateException, SystemException {
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
            throw new IllegalStateException("Transaction is not active");
        }
        complete(Status.STATUS_ROLLEDBACK);
    }

    private void complete(int finalStatus) {
        status = finalStatus;
        try {
            for (Synchronization s : new ArrayList<Synchronization>(synchronizations)) {
                try {
                    s.afterCompletion(finalStatus);
                } catch (RuntimeException e) {
                    log.error("afterCompletion failed", e);
                }
            }
        } finally {
            provider.ended(this);
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            throw new RollbackException("Transaction is marked for rollback");
        }
        checkActive();
        synchronizations.add(sync);
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        checkActive();
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public boolean enlistResource(XAResource xaRes) throws RollbackException, IllegalStateException, SystemException {
        // Always throws SystemException, so no XA resource can join this transaction, unlike a JTA
        // transaction, which enlists the resource and takes it through commit or rollback.
        throw new SystemException("XA resources are not used by the library");
    }

    @Override
    public boolean delistResource(XAResource xaRes, int flag) throws IllegalStateException, SystemException {
        throw new SystemException("XA resources are not used by the library");
    }

    private void checkActive() {
        if (status != Status.STATUS_ACTIVE) {
            throw new IllegalStateException("Transaction is not active");
        }
    }
}
