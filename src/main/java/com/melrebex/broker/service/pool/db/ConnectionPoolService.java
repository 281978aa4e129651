package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.kernel.ExternalSystemInterfaceService;
import com.melrebex.broker.service.jmx.DataSourceServiceMBean;
import com.melrebex.broker.service.pool.ObjectPoolInstance;

/**
 * database connection pool service interface. manages connection instances.
 * 
 * 
 */
public interface ConnectionPoolService extends ExternalSystemInterfaceService, DataSourceServiceMBean, ObjectPoolInstance
{
    /**
     * the pool is default pool (if this method invoked, returns true)
     * 
     * @return true if pool is default
     */
    public boolean isDefaultEntry() ;
    
    /**
     * Monitor object for this pool; getDefaultService in the master service locks the pool itself,
     * not this object.
     */
    public Object getLockObject() ;
}
