/*
 * Limits a pool reports, read by boundary checks: creation ceiling, concurrency and idle cutoff.
 */
package com.melrebex.broker.service.pool;

public interface ObjectPoolInstance
{
    int getMax() ;
    
    int getMin() ;
    
    int getLimit() ;
    
    long getIdleLimit() ;
}
