/*
 * Shared constants for the buffer management commands: four buffer names, their positional
 * indices, and the keys for each buffer's limit and size. Implementers look a name up in
 * BUFFER_NAMES and switch on the returned index.
 */
package com.melrebex.magent.manage;

public interface BufferCommandEntry {
    public static final String SMS_SEND_BUFFER    = "SRQB";
    public static final String SMS_LOG_BUFFER     = "SRSB";
    public static final String MMS_SEND_BUFFER    = "MRQB";
    public static final String MMS_LOG_BUFFER     = "MRSB";
    
    public static final int SRQB = 0;
    public static final int SRSB = 1;
    public static final int MRQB = 2;
    public static final int MRSB = 3;
    
    /**
     * The order must match the index constants, so BUFFER_NAMES[MRQB] is "MRQB".
     */
    public static final String[] BUFFER_NAMES = {SMS_SEND_BUFFER, SMS_LOG_BUFFER, MMS_SEND_BUFFER, MMS_LOG_BUFFER};

    public static final String SMS_SEND_BUFFER_LIMIT = "SRQBL";
    public static final String SMS_LOG_BUFFER_LIMIT  = "SRSBL";
    public static final String MMS_SEND_BUFFER_LIMIT = "MRQBL";
    public static final String MMS_LOG_BUFFER_LIMIT  = "MRSBL";
    public static final String SMS_SEND_BUFFER_SIZE  = "SRQBS";
    public static final String SMS_LOG_BUFFER_SIZE   = "SRSBS";
    public static final String MMS_SEND_BUFFER_SIZE  = "MRQBS";
    public static final String MMS_LOG_BUFFER_SIZE   = "MRSBS";
}
