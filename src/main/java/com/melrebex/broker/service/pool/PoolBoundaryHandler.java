/*
 * Keeps a synchronized level counter and judges it against limits read from an attached
 * ObjectPoolInstance. setPool must be called before isAvailableCreate, isOverMaxIdletime or
 * getConcurrentLevel, because each of them dereferences the pool, while up and down move the
 * counter one step at a time.
 */
package com.melrebex.broker.service.pool;

/**
 * pool boundary handler
 * 
 * 
 */
public final class PoolBoundaryHandler
{
    // //////////////////////
    // 
    // pool reference
    //
    // /////////////////////

    private ObjectPoolInstance pool = null ;

    public final void setPool(ObjectPoolInstance pool)
    {
        this.pool = pool ;
    }

    // //////////////////////
    // 
    // pool boundary
    //
    // /////////////////////

    int level = 0 ;

    public final synchronized int getLevel()
    {
        return level ;
    }

    public final synchronized void setLevel(int level)
    {
        this.level = level ;
    }

    public synchronized void up()
    {
        level++ ;
    }

    public synchronized void down()
    {
        // Refuses to step below zero, so down alone never makes the counter negative; setLevel can
        // still store any value.
        if (level == 0)
        {
            throw new RuntimeException("cannot down level because level is zero") ;            
        }
        
        level-- ;
    }

    public synchronized boolean isAvailableCreate()
    {
        // Strictly less than: with getMax() returning 10, level 9 allows one more creation and
        // level 10 does not.
        if (level < pool.getMax())
        {
            return true ;
        }
        else
        {
            return false ;
        }
    }

    /**
     * Not synchronized, since it reads no shared counter. A gap equal to the idle limit is not
     * over it; only a strictly larger value returns true.
     */
    public boolean isOverMaxIdletime(long gab)
    {
        if (gab > pool.getIdleLimit())
        {
            return true ;
        }
        else
        {
            return false ;
        }
    }

    public int getConcurrentLevel()
    {
        return pool.getLimit() ;
    }
}
