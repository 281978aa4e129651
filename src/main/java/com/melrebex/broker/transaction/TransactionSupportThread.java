/*
 * Marker type for threads that run inside a managed transaction.
 */
package com.melrebex.broker.transaction;

public interface TransactionSupportThread {

}
