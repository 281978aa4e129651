/*
 * Provides one shared lookup for MMS content. It maps configured content-type names to type codes
 * 0 to 3, maps the carrier names SKT, KTF and LGT to service codes, and offers byte-array header
 * lines for each media type and service. The type map is bound to the "code" configuration
 * element, while the constructor fixes the service map. MMSSendStruct.ContentInfo calls getCode
 * and getSvc to classify each part.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.StaticInstanciateMethod;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeConfig
{
	private static final MimeTypeConfig instance = new MimeTypeConfig();
	
    @StaticInstanciateMethod
	public static final MimeTypeConfig getInstance()
	{
		return instance;
	}
	
	/**
	 * Header lines end in CRLF. The IMG, SND and MP headers stop after an opening quote, so a file
	 * name and the matching tail can follow. getBytes uses the platform default charset.
	 */
	public static final byte[] TXT_ARRAYS = "Content-Type: TXT;charset=\"ks_c_5601-1987\"\r\n"
			.getBytes();
	public static final byte[] IMG_HEADER_ARRAYS = "Content-Type: IMG;name=\""
			.getBytes();
	public static final byte[] IMG_TAIL_ARRAYS = "\"\r\n".getBytes();
	public static final byte[] SND_HEADER_ARRAYS = "Content-Type: SND;name=\""
			.getBytes();
	public static final byte[] SND_TAIL_ARRAYS = "\"\r\n".getBytes();
	public static final byte[] MP_HEADER_ARRAYS = "Content-Type: VDO;name=\""
			.getBytes();
	public static final byte[] MP_TAIL_ARRAYS = "\"\r\n".getBytes();
	public static final int TXT_TYPE = 0;
	public static final int IMG_TYPE = 1;
	public static final int SND_TYPE = 2;
	public static final int MP_TYPE = 3;
	
	public static final byte[] ALL_ARRAYS = "ALL\r\n".getBytes();
	public static final int ALL_SVC = 0;
	public static final byte[] SKT_ARRAYS = "SKT\r\n".getBytes();
	public static final int SKT_SVC = 1;
	public static final byte[] KTF_ARRAYS = "KTF\r\n".getBytes();
	public static final int KTF_SVC = 2;
	public static final byte[] LGT_ARRAYS = "LGT\r\n".getBytes();
	public static final int LGT_SVC = 3;
	
	@MemberField(type=1,clazz=String.class,elementName="code")
	final HashMap<String,Integer> hash = new HashMap<String, Integer>();
	
	final HashMap<String,Integer> svc = new HashMap<String, Integer>();
	
	private MimeTypeConfig()
	{
		// Only these three names are mapped; "ALL" and any other name fall through to ALL_SVC in
		// getSvc.
		svc.put("SKT",new Integer(SKT_SVC));
		svc.put("KTF",new Integer(KTF_SVC));
		svc.put("LGT",new Integer(LGT_SVC));
	}
	
	/**
	 * v must parse as an int from 0 to 3; for example "1" maps k to IMG_TYPE. "4" throws
	 * RuntimeException and non-numeric text throws NumberFormatException, and in both cases the
	 * map is left unchanged. A repeated key replaces the earlier code.
	 */
	public final void addHash(String k,String v)
	{
		int i = Integer.parseInt(v);
		if(i < 0 || i > MP_TYPE)
		{
			throw new RuntimeException("index out of range {0 ... 3}");
		}
		hash.put(k, i);
	}
	
	/**
	 * Returns the live map, so changes made through it affect getCode.
	 */
	public final Map<String,Integer> getHash()
	{
		return hash;
	}
	
	public final int getCode(String type)
	{
		Integer i = hash.get(type);
		
		// -1 marks an unknown type, and ContentInfo turns it into an exception.
		return (i == null ? -1 : i.intValue());
	}
	
	public final int getSvc(String type)
	{
		Integer i = svc.get(type);
		
		// Unknown or null names give 0, which is ALL_SVC, and never raise an error.
		return (i == null ? 0 : i.intValue());
	}
	
}
