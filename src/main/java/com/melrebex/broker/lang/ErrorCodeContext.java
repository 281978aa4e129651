/*
 * Resolves integer error codes to constant names and categories using maps filled from the
 * constants whose names start with CODE_ and CATAGORY_, beginning with this class and extended at
 * runtime by registration.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.util.ClassConstantsMap;

/**
 * 例外分類コード定義コンテナ.
 * <pre>
 * CATAGORY  0xffff_0000 : 上位分類
 * CODE      0x0000_ffff : 例外コード格納用
 * </pre>
 *
 */
public final class ErrorCodeContext {
    private static final int                                   MASK_CATAGORY                = 0xffff_0000;
    private static final int                                   EXTEND_CATAGORY_CHECK_MASK   = 0x000f_ffff;

    /** 0xffff_ffff **/
    public static final int 								   CATAGORY_UNDEFINE			= 0xffff_ffff;

    /** 0xffff_0000 **/
    public static final int 								   CATAGORY_CONTEXT			= 0xffff_0000;

    /** 0xffff_0001 **/
    public static final int 								   CODE_CONTEXT_NETWORK_COMMON	= 0xffff_0001;
    public static final int 								   CODE_CONTEXT_IO_COMMON	= 0xffff_0002;
    public static final int 								   CODE_CONTEXT_JDBC_COMMON	= 0xffff_0003;
    /**
     * Shares the value 0xffff_ffff with CATAGORY_UNDEFINE.
     */
    public static final int 								   CODE_CONTEXT_INTERNAL   	= 0xffff_ffff;

    private static final ClassConstantsMap CODE_MAP = new ClassConstantsMap(ErrorCodeContext.class, "CODE_");
    private static final ClassConstantsMap CATAGORY_MAP = new ClassConstantsMap(ErrorCodeContext.class, "CATAGORY_");

    public static final String getRepresendErrorMessage(int code) {
        return CODE_MAP.getConstantName(code);
    }

    /**
     * Example: 0x0002_0001 masks to 0x0002_0000, which is returned only if that category is
     * registered; 0xffff_0002 masks to CATAGORY_CONTEXT, which this class defines.
     */
    public static final int getCatagory(int code) {
        int cata = code & MASK_CATAGORY;
        if(CATAGORY_MAP.containConstantKey(cata))
            return cata;

        return CATAGORY_UNDEFINE;

    }

    public static final synchronized void registErrorCatagory(String name, int catagory) {
        // Only categories with the low 20 bits clear pass: 0x0010_0000 is accepted, while
        // 0x0002_0000 throws.
        if((catagory & EXTEND_CATAGORY_CHECK_MASK) != 0)
            throw new RuntimeException(new StringBuilder("invalid catagory:").append(Integer.toHexString(catagory)).toString());

        CATAGORY_MAP.registConstant(name, catagory);
    }

    /**
     * Both maps are extended under the class lock, which also serializes this with
     * registErrorCatagory.
     */
    public static final synchronized void registErrorCodeClass(Class<?> clazz) {
        CODE_MAP.appendConstants(clazz, "CODE_");
        CATAGORY_MAP.appendConstants(clazz, "CATAGORY_");
    }

}
