/*
 * Single master service that groups per-database connection pool child services, tracks the
 * default pool and hands out JDBC connections by pool name. It registers under
 * DataSourceMasterService and passes ConnectionPoolService as its child type. As each child
 * registers, preRegistChildService records a child flagged as default and binds this master to JMX
 * until one bind succeeds. getConnection resolves a key to a child (null, empty or __DEFAULT__
 * means the default pool) and turns a missing pool or a null connection into resource exceptions.
 * Static maps translate JDBC driver class names into a database type code and family name.
 */
package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.SystemResourceExhaustedException;
import com.melrebex.broker.kernel.SystemResourceMissingException;
import com.melrebex.broker.kernel.serivce.jmx.JMXRootService;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.DataSourceMasterService;
import com.melrebex.broker.service.DataSourceService;
import com.melrebex.broker.service.jmx.DataSourceFinderMBean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * ConnectionPoolMasterService, manages all database connection pool in the server. This service holds child
 * database connection pool services.
 * 
 * 
 */
public final class ConnectionPoolMasterService extends AbstractMasterKernelService implements DataSourceFinderMBean,
        DataSourceService
{
    //////////////
    //
    // ENUMERATOR
    //
    /////////////

    private static final Map<String, Integer> DB_TYPE_MAP = new HashMap<String, Integer>() ;

    /**
     * Keyed by driver class name like DB_TYPE_MAP; the three MSSQL drivers share the name mssql
     * but keep distinct type codes 3, 4 and 5.
     */
    private static final Map<String, String> DB_NAME_MAP = new HashMap<String, String>() ;

    public static final String SERVICE_NAME = "db" ;

    /**
     * preRegistChildService casts every child to ConnectionPoolService without a check, so
     * registering any other type throws ClassCastException there.
     */
    private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[] { ConnectionPoolService.class } ;

    /**
     * Returned by getDbTypeFromDriver for any driver name absent from DB_TYPE_MAP.
     */
    public static final int DB_TYPE_UNKNOWN = 0 ;

    public static final String DB_NAME_UNKNOWN = "generic" ;

    public static final int DB_TYPE_ORACLE = 1 ;

    public static final String DB_NAME_ORACLE = "oracle" ;

    public static final int DB_TYPE_MYSQL = 2 ;

    public static final String DB_NAME_MYSQL = "mysql" ;

    public static final int DB_TYPE_MSSQL2000 = 3 ;

    public static final String DB_NAME_MSSQL = "mssql" ;

    public static final int DB_TYPE_MSSQL2003 = 4 ;

    public static final int DB_TYPE_MSSQL_JTDS = 5 ;

    public static final String DB_TYPE_ORACLE_DRIVER = "oracle.jdbc.OracleDriver" ;

    public static final String DB_TYPE_MYSQL_DRIVER = "com.mysql.jdbc.Driver" ;

    public static final String DB_TYPE_MSSQL2000_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver" ;

    public static final String DB_TYPE_MSSQL2003_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver" ;

    public static final String DB_TYPE_MSSQL_JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver" ;

    /**
     * Like null or an empty string, this key selects the default pool in
     * lookupConnectionPoolService.
     */
    public static final String DEFAULT_CONNECTION_INDEX = "__DEFAULT__" ;

    // driver class name -> db type / db name
    static
    {
        // Both maps are written only here, at class initialization; every later use in this class
        // only reads them.
        DB_TYPE_MAP.put(DB_TYPE_MSSQL2003_DRIVER, DB_TYPE_MSSQL2003) ;
        DB_TYPE_MAP.put(DB_TYPE_ORACLE_DRIVER, DB_TYPE_ORACLE) ;
        DB_TYPE_MAP.put(DB_TYPE_MYSQL_DRIVER, DB_TYPE_MYSQL) ;
        DB_TYPE_MAP.put(DB_TYPE_MSSQL2000_DRIVER, DB_TYPE_MSSQL2000) ;
        DB_TYPE_MAP.put(DB_TYPE_MSSQL_JTDS_DRIVER, DB_TYPE_MSSQL_JTDS) ;

        DB_NAME_MAP.put(DB_TYPE_MSSQL2003_DRIVER, DB_NAME_MSSQL) ;
        DB_NAME_MAP.put(DB_TYPE_ORACLE_DRIVER, DB_NAME_ORACLE) ;
        DB_NAME_MAP.put(DB_TYPE_MYSQL_DRIVER, DB_NAME_MYSQL) ;
        DB_NAME_MAP.put(DB_TYPE_MSSQL2000_DRIVER, DB_NAME_MSSQL) ;
        DB_NAME_MAP.put(DB_TYPE_MSSQL_JTDS_DRIVER, DB_NAME_MSSQL) ;
    }

    public static final int getDbTypeFromDriver(String driver)
    {
        // Exact, case-sensitive match: "com.mysql.jdbc.Driver" gives 2, while a null or unknown
        // name finds no entry and gives DB_TYPE_UNKNOWN, 0.
        Integer value = DB_TYPE_MAP.get(driver) ;

        if (value == null)
        {
            return DB_TYPE_UNKNOWN ;
        }

        return value.intValue() ;
    }

    public static final String getDbNameFromDriver(String driver)
    {
        // "net.sourceforge.jtds.jdbc.Driver" gives "mssql"; a null or unknown name gives
        // "generic".
        String value = DB_NAME_MAP.get(driver) ;

        if (value == null)
        {
            return DB_NAME_UNKNOWN ;
        }

        return value ;
    }

    /////////////
    //
    // CONSTANTS
    //
    /////////////

    private static final ConnectionPoolMasterService service = new ConnectionPoolMasterService() ;

    /////////////
    //
    // SINGLETON AND CONSTRUCTOR
    //
    /////////////

    public static final ConnectionPoolMasterService getService()
    {
        return service ;
    }

    /**
     * Set to the last registered child whose isDefaultEntry is true, so a later default child
     * replaces an earlier one; getDefaultService clears it on status 50.
     */
    ConnectionPoolService defaultService = null ;

    private ConnectionPoolMasterService()
    {
        // Runs while the static singleton field is initialized, so the parent service lookup and
        // the bundled message happen at class load.
        super(DataSourceMasterService.getService(), 
        		SERVICE_NAME, 
        		ResourceContext.getBundledMessage("database.connection.pool.master.service.desc"), 
        		SERVICE_CHILD_TYPES) ;
    }

    /**
     * Becomes true only after a successful JMX bind; if the bind throws, it stays false and the
     * next child registration tries again.
     */
    boolean bindLocalContext = false ;

    /**
     * {@inheritDoc}
     * 
     * @see InnerKernelService#preRegistChildService(KernelService)
     */
    @Override
    protected void preRegistChildService(KernelService service)
    {
    	// The superclass hook runs first, then the default check, then the bind attempt.
    	super.preRegistChildService(service) ;
    	
        ConnectionPoolService poolService = ((ConnectionPoolService) service) ;

        if (poolService.isDefaultEntry())
        {
            this.defaultService = poolService ;
        }

        if (bindLocalContext)
        {
            return ;
        }

        // Any Throwable from the bind is logged and swallowed, so a JMX failure does not propagate
        // out of this hook.
        try
        {
            JMXRootService.getService().bind(null, BEAN_NAME, this, DataSourceFinderMBean.class) ;

            this.bindLocalContext = true ;
        }
        catch (Throwable thw)
        {
            CommonLogGW.error("datasource.master.bind.error", thw) ;
        }
    }

    /**
     * returns default pool instance
     * 
     * @return default pool instance
     */
    public final ConnectionPoolService getDefaultService()
    {
        if (this.defaultService == null)
        {
            return null ;
        }

        // Locks the pool service instance itself while its status is read and the field may be
        // cleared.
        synchronized (defaultService)
        {
            // Status 20 returns the service; 50 clears the field and falls through to return null;
            // any other status returns null but keeps the field.
            switch (defaultService.getStatus())
            {
                case 20:
                    return defaultService ;

                case 50:
                    // service was destroyed. remove
                    this.defaultService = null ;

                default:
                    return null ;
            }
        }
    }

    /**
     * lookups connection pool service by key.
     * 
     * @param key
     * @return {@link ConnectionPoolService}
     */
    public final ConnectionPoolService lookupConnectionPoolService(String key)
    {
        // check default instance
        if (key == null || key.length() < 1 || key.equals(DEFAULT_CONNECTION_INDEX))
        {
            // Unlike getDefaultService, this ignores the default's status, and with no default
            // registered it throws instead of returning null.
            if (this.defaultService == null)
            {
                throw new SystemResourceMissingException(ResourceContext.getBundledMessage("default.entry.not.found")) ;
            }

            return defaultService ;
        }

        // lookup child service by name
        ConnectionPoolService service = getChildService(key, ConnectionPoolService.class) ;

        return service ;
    }

    /**
     * gets connection from data source.
     * 
     * @param key
     * @return connection instance
     */
    @Override
    public final Connection getConnection(String key) throws Exception
    {
        // lookup pool service
        ConnectionPoolService service = lookupConnectionPoolService(key) ;

        // check resource exists
        if (service == null)
        {
            // Reached only for a named key with no child; a missing default has already thrown
            // inside the lookup.
            throw new SystemResourceMissingException(ResourceContext.getBundledMessage("data.source.not.found", key)) ;
        }

        Connection conn = null ;

        conn = service.getConnection() ;

        // A null from the pool becomes SystemResourceExhaustedException, so callers never receive
        // a null connection.
        if (conn == null)
        {
            CommonLogGW.debug("Connfail") ;

            throw new SystemResourceExhaustedException(ResourceContext.getBundledMessage("data.source.is.exhausted.try.later", key)) ;
        }

        return conn ;
    }

    ///////////
    //
    // DEFAULT ACCESSORS
    //
    ///////////

    /**
     * gets default connection from the default data source.
     * 
     * @return connection instance
     */
    public final Connection getDefaultInstance() throws Exception
    {
        // A null key selects the default pool, so this throws SystemResourceMissingException when
        // no default child has registered.
        return this.getConnection(null) ;
    }
}
