package com.melrebex.broker.service.pool.db;

/**
 * database connection pool service exception. thrown if connection is invalid by JDBC or pool handler.
 * 
 * 
 */
public class ConnectionInvalidException extends Exception
{
    /**
     * Fixed serial id keeps serialized instances compatible; change it only when the serialized
     * form must break.
     */
    private static final long serialVersionUID = 8841060345621495859L;

    /**
     * constructor
     *  
     */
    public ConnectionInvalidException()
    {
        super() ;
    }

    /**
     * constructor
     * 
     * @param msg
     * @param e
     */
    public ConnectionInvalidException(String msg, Throwable e)
    {
        // Keeps the underlying JDBC or handler failure as the cause.
        super(msg, e) ;
    }

    /**
     * constructor
     * 
     * @param msg
     */
    public ConnectionInvalidException(String msg)
    {
        super(msg) ;
    }

    /**
     * constructor
     * 
     * @param e
     */
    public ConnectionInvalidException(Throwable e)
    {
        super(e) ;
    }
}
