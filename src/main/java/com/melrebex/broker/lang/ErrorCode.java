/*
 * Defines integer error codes grouped by category, plus a load hook that registers an internal
 * error group in the common code table. A CATAGORY_ value carries its category in the upper 16
 * bits with the lower 16 bits zero, and the CODE_ values of the first groups share those upper
 * bits, so masking a code with 0xffff_0000, as ErrorCodeContext.getCatagory does, yields its
 * category. ErrorCodeContext sees these constants only after this class is passed to its
 * registErrorCodeClass.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.CommonCodeTable;

import java.util.jar.Attributes;

/**
 * typical code definition.
 * <pre>
 * CATAGORY_* : catagory in the upper bits, lower 16 bits are zero
 * CODE_*     : code value
 * </pre>
 *
 *
 */
public final class ErrorCode {

    /**
     * Each category's _COMMON code, and CODE_INTERNAL here, fills the low 16 bits with 0xffff,
     * while specific codes count up from 0x0001 under the same upper bits.
     */
    public static final int                                           CATAGORY_INTERNAL                     = 0x000f_0000;
    public static final int                                           CODE_INTERNAL                         = 0x000f_ffff;

    public static final int                                           CATAGORY_DATA_CONSTRAINT              = 0x0001_0000;
    public static final int                                           CODE_DATA_CONSTRAINT_COMMON           = 0x0001_ffff;
    public static final int                                           CODE_DATA_CONSTRAINT_DEFINE           = 0x0001_0001;

    public static final int                                           CATAGORY_JDBC                         = 0x0002_0000;
    public static final int                                           CODE_JDBC_COMMON                      = 0x0002_ffff;
    /**
     * Example: CODE_JDBC_QUERY_SYNTAX_ERROR 0x0002_0002 masked with 0xffff_0000 gives 0x0002_0000,
     * which is CATAGORY_JDBC.
     */
    public static final int                                           CODE_JDBC_QUERY                       = 0x0002_0001;
    public static final int                                           CODE_JDBC_QUERY_SYNTAX_ERROR          = 0x0002_0002;
    public static final int                                           CODE_JDBC_UNIQUE_CONSTRAINT_ERROR     = 0x0002_0003;
    public static final int                                           CODE_JDBC_NOT_NULL_CONSTRAINT_ERROR   = 0x0002_0004;
    public static final int                                           CODE_JDBC_PATCH                       = 0x0002_0005;
    public static final int                                           CODE_JDBC_PATCH_STREAM_ERROR          = 0x0002_0006;
    public static final int                                           CODE_JDBC_PATCH_RESULTSET_ERROR       = 0x0002_0007;
    public static final int                                           CODE_JDBC_RESOURCE_EXHAUSTED          = 0x0002_0008;

    public static final int                                           CATAGORY_NETWORK_COMMON               = 0x0003_0000;
    public static final int                                           CODE_NETWORK_COMMON                   = 0x0003_ffff;

    public static final int                                           CATAGORY_COMMUNICATION			    = 0x0004_0000;
    public static final int                                           CODE_COMMUNICATION_COMMON			    = 0x0004_ffff;

    public static final int                                           CATAGORY_STORAGE        				= 0x0005_0000;
    public static final int                                           CATAGORY_STORAGE_COMMON 				= 0x0005_ffff;
    public static final int                                           CATAGORY_STORAGE_ORGANIZE_STREAM_ERROR= 0x0005_0001;

    /**
     * From here on, codes have no category constant of their own; masking these two with
     * 0xffff_0000 gives 0x0000_0000, which matches no CATAGORY_ constant here or in
     * ErrorCodeContext.
     */
    public static final int                                           CODE_RESOURCE_COMMON                  = 0x0000_9c40;
    public static final int                                           CODE_RESOURCE_NOT_FOUND               = 0x0000_9c41;

    public static final int                                           CODE_PROCESS_EXECUTE_COMMON           = 0x0001_3880;
    public static final int                                           CODE_PROCESS_EXECUTE_TRANSITION_ROUTE_FAIL = 0x0001_3c68;
    public static final int                                           CODE_PROCESS_EXECUTE_PROCESS_TERMINATE_COMMON= 0x0001_5ba8;

    /**
     * Specific codes in the groups below sit above their _COMMON base in steps of 0xa, as
     * 0x0001_6378 to 0x0001_6382 here, and 0x0001_6760 to 0x0001_676A and 0x0001_6774 for the
     * pool.
     */
    public static final int                                           CODE_HTTP_COMMON                      = 0x0001_6378;
    public static final int                                           CODE_HTTP_RESPONSE_READ_ERROR         = 0x0001_6382;

    public static final int                                           CODE_POOL_COMMON                      = 0x0001_6760;
    public static final int                                           CODE_POOL_OPEN_INVALID_STATE          = 0x0001_676A;
    public static final int                                           CODE_POOL_CLOSE_INVALID_STATE         = 0x0001_6774;

    /**
     * Each FTP step has a _FAIL code and a _REFUSED code one higher, for example
     * CODE_FTP_AUTH_FAIL 0x0001_6b5c and CODE_FTP_AUTH_REFUSED 0x0001_6b5d.
     */
    public static final int                                           CODE_FTP_COMMON                       = 0x0001_6b48;
    public static final int                                           CODE_FTP_CONNECT_FAIL                 = 0x0001_6b52;
    public static final int                                           CODE_FTP_CONNECT_REFUSED              = 0x0001_6b53;
    public static final int                                           CODE_FTP_AUTH_FAIL                    = 0x0001_6b5c;
    public static final int                                           CODE_FTP_AUTH_REFUSED                 = 0x0001_6b5d;
    public static final int                                           CODE_FTP_STORE_FAIL                   = 0x0001_6b66;
    public static final int                                           CODE_FTP_STORE_REFUSED                = 0x0001_6b67;

    /**
     * Group key under which load registers the internal codes in CommonCodeTable.
     */
    public static final String 										  INTERNAL_ERROR_GROUP = "internal";

    public static final void load(Attributes attr) {

        // The internal group is registered first, then a single code "0" inside it with the
        // strings "code.code.unknown" and "code.code.unknown.desc", which the table resolves as
        // CommonCodeTable defines.
        CommonCodeTable table = CommonCodeTable.getTable();
        table.registCodeGroup(INTERNAL_ERROR_GROUP, "code.group.internal");
        table.registCode(INTERNAL_ERROR_GROUP, "0", "code.code.unknown", "code.code.unknown.desc");

    }
}
