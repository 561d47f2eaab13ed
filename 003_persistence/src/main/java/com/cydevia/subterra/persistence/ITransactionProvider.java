/*
 * Supplies a javax.transaction Transaction object to its callers.
 */
package com.cydevia.subterra.persistence;

import javax.transaction.Transaction;

public interface ITransactionProvider {

    public Transaction getTransaction();
}
