/*
 * Converts boxed primitives to big-endian byte arrays, most significant byte first. byteToInt and
 * byteToLong rebuild numbers from such arrays. unsignedByteToInt keeps each byte in 0..255 during
 * reassembly. The INDEX_ constants number the kinds of value handled.
 */
package com.melrebex.broker.service.bpel.codec;

public class ByteFunc {
	/**
	 * Codes 0 to 8 and 10 to 12 match the TYPE_ values in ParanDataCodec; 9 is used here for
	 * objects.
	 */
	public static final int INDEX_BOOLEAN		= 0;
	public static final int INDEX_INT			= 1;
	public static final int INDEX_SHORT			= 2;
	public static final int INDEX_DOUBLE		= 3;
	public static final int INDEX_LONG			= 4;
	public static final int INDEX_CHAR			= 5;
	public static final int INDEX_BYTE			= 6;
	public static final int INDEX_BYTES			= 7;
	public static final int INDEX_STRING		= 8;
	public static final int INDEX_OBJECT		= 9;
	public static final int INDEX_VECTOR		= 10;
	public static final int INDEX_HASH			= 11;
	public static final int INDEX_TABLE			= 12;
	
	/**
	 * byte 배열을 int 로 변환한다. byte 배열은 2,3,4 byte 만 가능하다
	 * @param b
	 *            Bytes length should be 2,3,4. 
	 * @return -1 if the length of byte is invalid. 
	 */
	public static int byteToInt(byte[] b) 
	{
	    // The array length picks the width. For example, {0x01, 0x02} gives 0x0102 = 258, and
	    // {0x01, 0x00, 0x00} gives 65536. Any other length, 0 included, returns -1, and a null
	    // array throws NullPointerException at b.length.
	    switch(b.length) 
	    {
	        case 2:
	        		// Masking stops a byte such as 0xFF from sign-extending to -1 and filling the
	        		// high bits before the shift.
	        		int tintin = unsignedByteToInt(b[0]);
	                tintin <<= 8;
	                tintin |= unsignedByteToInt(b[1]);
	                return tintin;
	        case 3:
						int toto = unsignedByteToInt(b[0]);
	                toto <<= 16;
					int temp = unsignedByteToInt(b[1]);
	                temp <<= 8;
	                toto = toto | temp | unsignedByteToInt(b[2]);
	                return toto;
	        case 4:
					int result = unsignedByteToInt(b[0]);
	                result  <<= 24;
					int tmp1 = unsignedByteToInt(b[1]);
					int tmp2 = unsignedByteToInt(b[2]);
	                tmp1  <<= 16;
	                tmp2  <<= 8;                
	                result  = result | tmp1| tmp2 | unsignedByteToInt(b[3]);
	            	return result;
	        default:
	            	return -1;
	    }
	}
	
	/**
	 * byte 배열을 long 로 변환한다. byte 배열은 반드시 8byte 이어야한다. 
	 */

	public static long byteToLong(byte[] b) 
	{
		// Reads b[0] to b[7] only: a shorter array throws ArrayIndexOutOfBoundsException and extra
		// bytes are ignored. Each byte is cast to long before shifting, because an int shift takes
		// its distance mod 32 and would lose the high bytes.
		long value = ((long) (b[0] & 0xFF) << 56 | 
					  (long) (b[1] & 0xFF) << 48 | 
					  (long) (b[2] & 0xFF) << 40 | 
					  (long) (b[3] & 0xFF) << 32 | 
					  (long) (b[4] & 0xFF) << 24 | 
					  (long) (b[5] & 0xFF) << 16 | 
					  (long) (b[6] & 0xFF) << 8 | 
					  (b[7] & 0xFF) << 0);
		return value;
	}
	
	 /**
     * byte 를 unsigned integer 로 변환한다.
     */
    public static int unsignedByteToInt(byte b) 
    {
        // For example, (byte) 0x80 is -128 and becomes 128.
        return (int) b & 0xFF;
    }
	
	
	  /**
     * Boolean 을 byte 로 변환한다.
     */
    public static byte toBoolean(Boolean l) {
    	// true gives 1 and false gives 0.
    	byte b = 1;
    	if (!l) {
    		b = 0;
    	}
    	return b;
    }

    /**
     * Integer 을 byte 로 변환한다.
     */
    public static  byte[] toInteger(Integer l) {
        // Inverse of the four-byte case of byteToInt, e.g. 258 becomes {0x00, 0x00, 0x01, 0x02}.
        byte[] b = new byte[4];
        int v = l.intValue();
        b[0] = (byte) (0xff & (v >> 24));
        b[1] = (byte) (0xff & (v >> 16));
        b[2] = (byte) (0xff & (v >> 8));
        b[3] = (byte) (0xff & v);
        return b;
    }

    /**
     * Short 을 byte 로 변환한다.
     */
    public static  byte[] toShort(Short l) {
    	byte[] b = new byte[2];
        int v = l.shortValue();
        // Reading these two bytes back with byteToInt gives an unsigned value, so a short of -1
        // comes back as 65535.
        b[0] = (byte) (0xff & (v >> 8));
        b[1] = (byte) (0xff & v);
        return b;
    }

    /**
     * Long 을 byte 로 변환한다.
     */
    public static  byte[] toLong(Long l) {
        byte[] b = new byte[8];
        long v = l.longValue();
        // Same byte order that byteToLong reads, so byteToLong(toLong(x)) equals x.
        b[0] = (byte) (0x00000000000000ff & (v >> 56));
        b[1] = (byte) (0x00000000000000ff & (v >> 48));
        b[2] = (byte) (0x00000000000000ff & (v >> 40));
        b[3] = (byte) (0x00000000000000ff & (v >> 32));
        b[4] = (byte) (0x00000000000000ff & (v >> 24));
        b[5] = (byte) (0x00000000000000ff & (v >> 16));
        b[6] = (byte) (0x00000000000000ff & (v >> 8));
        b[7] = (byte) (0x00000000000000ff & v);
        return b;
    }
    
    /**
     * Double 을 byte 로 변환한다.
     */
    public static  byte[] toDouble(Double l) {
        byte[] b = new byte[8];
        // The bytes hold the IEEE 754 bit pattern from doubleToLongBits, so byteToLong on them
        // yields those bits, not the numeric value.
        long v = Double.doubleToLongBits(l.doubleValue());
        b[0] = (byte) (0xffL & (v >> 56));
        b[1] = (byte) (0xffL & (v >> 48));
        b[2] = (byte) (0xffL & (v >> 40));
        b[3] = (byte) (0xffL & (v >> 32));
        b[4] = (byte) (0xffL & (v >> 24));
        b[5] = (byte) (0xffL & (v >> 16));
        b[6] = (byte) (0xffL & (v >> 8));
        b[7] = (byte) (0xffL & v);
        
        return b;
    }
    
    /**
     * char is an unsigned 16-bit value, stored high byte first like toShort.
     */
    public static  byte[] toChar(Character l) {
    	byte[] b = new byte[2];
        char v = l.charValue();
        b[0] = (byte) (0xff & (v >> 8));
        b[1] = (byte) (0xff & v);
        
        return b;
    }
}
