/*
 * Defines the connection pool's broadcast event: numeric type codes, attribute keys, and static
 * fire methods that each build a typed event, fill its attributes and hand it to the
 * BroadcastEventBroker singleton. Each event carries its type code, and getEventName turns a code
 * back into a constant name through CONSTANT_MAP, which is built over this class with the EVENT_
 * prefix. isAvailable asks the broker whether this event class is acceptable. The fire methods do
 * not consult it, so a caller that wants to avoid building unwanted events checks it first.
 */
package com.melrebex.broker.service.pool.db;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.jdbc.datasource.DataSourceConnection;

/**
 * connection pool event class extends {@link BroadcastEvent}.
 * 
 * 
 */
public final class ConnectionPoolEvent extends BroadcastEvent
{
    private static final long serialVersionUID = -9208366969360922378L;

    /**
     * Class reference handed to the broker's acceptance check in isAvailable.
     */
    private static final Class CLAZZ = ConnectionPoolEvent.class ;

    //////////////
    //
    // EVENTS
    //
    /////////////

    public static final int EVENT_SERVICE_START = 1 ;

    /**
     * Only codes 4 to 8 have fire methods in this class; a new code needs the EVENT_ prefix for
     * CONSTANT_MAP to name it.
     */
    public static final int EVENT_SERVICE_STOP = 2 ;

    public static final int EVENT_EXPIRE_IDLE_CONNECTION = 3 ;

    public static final int EVENT_DUPLICATE_POOL_ENTRY = 4 ;

    public static final int EVENT_CLEAR_POOL_ENTRY_FAIL = 5 ;

    public static final int EVENT_REMOVE_POOL_ENTRY_FAIL = 6 ;

    public static final int EVENT_CANNOT_FIND_THREAD_KEY = 7 ;

    public static final int EVENT_CANNOT_FIND_POOL_ENTRY = 8 ;

    /////////////
    //
    // CONSTANT SUPPORTER
    //
    ////////////

    public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ConnectionPoolEvent.class, "EVENT_") ;

    //////////////
    //
    // BASIC ATTRIBUTE KEY
    //
    /////////////

    /** pool service (type: {@link DataSourcePoolService}) */
    public static final String KEY_SERVICE = "KEY_SERVICE" ;

    /** connection instance (type: {@link DataSourceConnection}) */
    public static final String KEY_CONNECTION = "KEY_CONNECTION" ;

    /** execution stack (if event cauesed by error) */
    public static final String KEY_ERROR_STACK = "KEY_ERROR_STACK" ;

    /** service name (type: {@link String}) */
    public static final String KEY_SERVICE_NAME = "KEY_SERVICE_NAME" ;

    /** owner thread name (type: {@link String}) */
    public static final String KEY_OWNER_THREAD_NAME = "KEY_OWNER_THREAD_NAME" ;

    /** entry body description */
    public static final String KEY_ENTRY_BODY_DESC = "KEY_ENTRY_BODY_DESC" ;

    /** entry key description */
    public static final String KEY_ENTRY_KEY_DESC = "KEY_ENTRY_KEY_DESC" ;

    /** entry map description */
    public static final String KEY_ENTRY_MAP_DESC = "KEY_ENTRY_MAP_DESC" ;

    /////////////
    //
    // OPERATOR
    //
    /////////////

    public final String getEventName(int caseValue)
    {
        // Names any code passed in, not only this event's own type.
        return CONSTANT_MAP.getConstantName(caseValue) ;
    }

    @Override
    public String getEventName()
    {
        // Delegates with getType(), so the name follows the code given at construction.
        return getEventName(getType()) ;
    }

    //////////////
    //    
    // SINGLETON OPERATOR
    //
    ////////////

    public static final boolean isAvailable()
    {
        // The fire methods do not call this, so checking it first is up to the caller.
        return BroadcastEventBroker.getInstance().isAcceptable(CLAZZ) ;
    }

    /**
     * fires duplicated pool entry.
     * 
     */
    public static final void fireDuplicatedPoolEntry(DataSourcePoolService service, String ownerName)
    {
        // Carries both the service object and its name, so listeners can either act on the pool or
        // simply log it.
        ConnectionPoolEvent event = new ConnectionPoolEvent(EVENT_DUPLICATE_POOL_ENTRY) ;

        event.setAttribute(KEY_SERVICE, service) ;
        // Dereferences service, so a null service throws NullPointerException before anything is
        // broadcast.
        event.setAttribute(KEY_SERVICE_NAME, service.getServiceName()) ;
        event.setAttribute(KEY_OWNER_THREAD_NAME, ownerName) ;

        BroadcastEventBroker.getInstance().broadcast(event) ;
    }

    public static final void firePoolEntryClearFail(String ownerName, String keyDesc, String mapDesc)
    {
        // Takes only text descriptions with no service reference, so listeners get just the owner,
        // key and map strings.
        ConnectionPoolEvent event = new ConnectionPoolEvent(EVENT_CLEAR_POOL_ENTRY_FAIL) ;

        event.setAttribute(KEY_OWNER_THREAD_NAME, ownerName) ;
        event.setAttribute(KEY_ENTRY_KEY_DESC, keyDesc) ;
        event.setAttribute(KEY_ENTRY_MAP_DESC, mapDesc) ;

        BroadcastEventBroker.getInstance().broadcast(event) ;
    }

    public static final void fireCannotFindPoolEntry(String ownerName, String serviceName, String mapDesc)
    {
        ConnectionPoolEvent event = new ConnectionPoolEvent(EVENT_CANNOT_FIND_POOL_ENTRY) ;

        event.setAttribute(KEY_OWNER_THREAD_NAME, ownerName) ;
        event.setAttribute(KEY_SERVICE_NAME, serviceName) ;
        event.setAttribute(KEY_ENTRY_MAP_DESC, mapDesc) ;

        BroadcastEventBroker.getInstance().broadcast(event) ;
    }

    public static final void fireRemovePoolEntryFail(String ownerName, String serviceName, String entryDesc)
    {
        // The failed entry travels as a description string under KEY_ENTRY_BODY_DESC, not as the
        // entry object.
        ConnectionPoolEvent event = new ConnectionPoolEvent(EVENT_REMOVE_POOL_ENTRY_FAIL) ;

        event.setAttribute(KEY_OWNER_THREAD_NAME, ownerName) ;
        event.setAttribute(KEY_SERVICE_NAME, serviceName) ;
        event.setAttribute(KEY_ENTRY_BODY_DESC, entryDesc) ;

        BroadcastEventBroker.getInstance().broadcast(event) ;
    }

    /**
     * fires cannot find thread key.
     * 
     * @param service
     * @param conn
     */
    public static final void fireCannotFindThreadKey(DataSourcePoolService service, DataSourceConnection conn)
    {
        // The only fire method that attaches the connection object itself, under KEY_CONNECTION.
        ConnectionPoolEvent event = new ConnectionPoolEvent(EVENT_CANNOT_FIND_THREAD_KEY) ;

        event.setAttribute(KEY_SERVICE, service) ;
        event.setAttribute(KEY_CONNECTION, conn) ;
        // As in fireDuplicatedPoolEntry, a null service fails here with NullPointerException and
        // nothing is broadcast.
        event.setAttribute(KEY_SERVICE_NAME, service.getServiceName()) ;

        BroadcastEventBroker.getInstance().broadcast(event) ;
    }

    ///////////
    //
    // CONSTRUCTOR
    //
    ///////////

    /**
     * constructor
     * 
     */
    public ConnectionPoolEvent()
    {
        // Public, while the typed constructor is private, so events with a type code come only
        // from the static fire methods.
        super() ;
    }

    /**
     * constructor
     * 
     * @param type
     */
    private ConnectionPoolEvent(int type)
    {
        super(type) ;
    }
}
