/*
 * Loads localized message templates from resource.xml on the system class path when the class is
 * first used, and keeps them in one LocaleEntry table per locale. A ResourceProvider reports its
 * locales. registResourceProvider creates any missing entries, firing a locale-create event for
 * each, and then has the provider publish its key/value pairs into them. getBundledMessage picks
 * the table for the calling thread's locale from ThreadAttribute and fills in the arguments. The
 * class also hands out fresh buffers, arrays and lists; their recycle methods do nothing, except
 * that the byte output stream is closed.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.template.CommonTemplateUtil;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.StringDigestDelegator;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLBuilderDelegator;
import com.melrebex.broker.util.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ResourceContext {
	
	/**
	 * Maps a locale name to its entry. Writers lock this map inside registResourceProvider, and
	 * getBundledMessage reads it on every lookup.
	 */
	private static final ArrayMap<String, LocaleEntry> providerMap = new ArrayMap<String, LocaleEntry>();

	/**
	 * Holds the resolved message texts for one locale. Providers fill it through regist, and
	 * message lookups read it through get.
	 */
	public static final class LocaleEntry {
		final String locale;
		public LocaleEntry(String locale){
			this.locale = locale;
		}
		public String getLocale(){
			return locale;
		}

		final HashMap<String, String> hash = new HashMap<String, String>(); 
		/**
		 * The value goes through the template converter, which gets this entry's current table and
		 * the "${" and "}" markers, and then through the line digester. Only keys registered
		 * before this call are in the table the converter sees. The result replaces any earlier
		 * value stored under the key.
		 */
		public final void regist(String key, String value) {
			String convert = StringDigestDelegator.getLineDigestedString(
	    			CommonTemplateUtil.getConvertString(value, hash, "${", "}", true));
	    	hash.put(key, convert);
		}
		
		public final String get(String key){
			return hash.get(key);
		}
	}

	static {
		InputStream in = null;
		try{
			in = ClassLoader.getSystemResourceAsStream("resource.xml");
			// A missing file only logs a warning, and no locales get registered.
			if(in == null) {
				CommonLogGW.warn("resource.xml is not found in system path");
			}
			else registResourceProvider(getXmlProvider(in));
		}catch(Throwable t){
			// Load errors are printed and logged but not rethrown, so class initialisation still
			// completes with an empty locale map.
			t.printStackTrace();
			CommonLogGW.error("resource.xml load error", t);
		}finally{
			ObjectFinalizer.close(in);
		}
	}
	
	public static final void registResourceProvider(ResourceProvider provider){
		String[] locales = provider.getLocale();
		// A provider that reports no locale array is passed to ExceptionGW with code -1, and
		// nothing is registered from it.
		if ( locales == null ) {
			ExceptionGW.filterMessage(-1, "locale.name.cannot.be.null");
			return;
		}
		int loc = locales.length;
		synchronized(providerMap){
			for(int index=0; index < loc; index++){
				String locale = locales[index];
				LocaleEntry entry = providerMap.get(locale);
				// A new entry is stored and announced before the provider publishes into it, so
				// listeners get it while it holds none of this provider's keys.
				if(entry == null) {
					entry = new LocaleEntry(locale);
			    	providerMap.put(locale, entry);

					ResourceContextEvent.fireLocaleCreate(locale, entry);
				}
				
		    	// Runs for existing entries too, so a second provider adds to a locale's table,
		    	// and its keys replace earlier ones with the same name.
		    	provider.publish(entry);
			}
		}
	}

	public static final String getBundledMessage( String msg) {
		// Delegates with Constant.BLANK_STRING_ARRAY as the argument list.
		return getBundledMessage(msg, Constant.BLANK_STRING_ARRAY);
	}
    
    /**
     * Example: if the thread locale is "en" and that table has the key, its stored text is
     * formatted with the arguments. If there is no "en" table, or the key is missing from it, the
     * key itself is formatted as the template by StringUtils.getSequenceMappedMessage.
     */
    public static final String getBundledMessage( String template, String... strings) {
    	String locale = ThreadAttribute.getLocale();
    	LocaleEntry entry = providerMap.get(locale);
    	String source = null;
    	if(entry == null) return StringUtils.getSequenceMappedMessage(template, strings);
    	
    	source = entry.get(template);
    	if(source == null) return StringUtils.getSequenceMappedMessage(template, strings);

		return getMappedMessage(source, strings);
    }
    
    public static final String getMappedMessage( String template, String... strings) {
    	// With no arguments the template comes back unchanged and is not scanned, so any braces
    	// stay as they are.
    	if (strings == null || strings.length == 0) return template;
        StringBuffer app = null;
        try {
            app =  getAppendable();
            // Arguments are placed into the template using "{" and "}" as the placeholder
            // delimiters.
            StringUtils.transferString(app, template, strings, "{", "}");
            return app.toString();
        } catch (IOException e) {
            // The checked IOException from the appendable is rethrown unchecked as
            // "convert.error". The finally block still hands the buffer back.
            throw new RuntimeException("convert.error", e);
        } finally{
        	recycleAppendable(app);
        }
    }
     

    public static final SequenceMap getSequenceMap() {
        return new ArrayMap();
    }

    public static final void recycleSequenceMap(SequenceMap map){
    }
    
    public static final List getList() {
        return new ArrayList();
    }
    
    public static final void recycleList(List list){
        if(list == null) return;
    }

    public static final ByteArrayInputStream getByteArrayInputStream(byte[] data){
        return new ByteArrayInputStream(data);
        //이 객체는 별도로 소멸 처리가 필요없다.
    }
    
    public static final ByteArrayOutputStream getByteArrayOutputStream(){
        return new ByteArrayOutputStream();
    }

    public static final void recycleByteArrayOutputStream(ByteArrayOutputStream bout){
    	// Unlike the other recycle methods, this one acts: it closes the stream through
    	// ObjectFinalizer.
    	ObjectFinalizer.close(bout);
    }
    
    public static final byte[] getStreamCopyBuffer(){
        // The copy buffer is 8096 bytes.
        return new byte[8096];
    }
    
    // size is an exponent: the array holds 2^size elements
    public static final byte[] getByteArray(int size){
        return new byte[1<<size];
    }
    
    public static final void recycleByteArray(byte[] raw){
    }

    /**
     * Size is a shift count, as in getByteArray. For example, 10 gives 1024 chars. 31 gives a
     * negative length, which throws NegativeArraySizeException. 32 wraps to 1, because Java masks
     * int shift counts to five bits.
     */
    public static final char[] getCharArray(int size){
        return new char[1<<size];
    }
    
    public static final void recycleCharArray(char[] raw){
    }

    public static final String[] getStringArray(int size){
        return new String[1<<size];
    }
    
    public static final void recycleStringArray(String[] raw){
    }
    
    public static final char[] getReaderCopyBuffer(){
        // The reader copy buffer holds 1024 chars.
        return new char[1024];
    }    	
    
    public static final void recycleArray(char[] buffer){
    }
	
	public static StringBuffer getAppendable() {
        return new StringBuffer();		
	}	
	    
    public static final void recycleAppendable(StringBuffer stringBuffer){
    }	
     
    public static final Object[] getObjectArray(int size){
        return new Object[1<<size];
    }        
    
    public static final void recycleObjectArray(Object[] array){
    }
    
    /**
     * getLocale lists the locales a provider covers. registResourceProvider then calls publish
     * once for each of them, passing that locale's entry.
     */
    public interface ResourceProvider {
    	public String[] getLocale();
    	public void publish(LocaleEntry entry);
    }
    
    public static final ResourceProvider getXmlProvider(InputStream in) throws Exception {
    	return new XmlResourceProviderImpl(in);
    }
    
    final static class XmlResourceProviderImpl implements ResourceProvider {

		/**
		 * Maps locale to (key to text) and is filled completely while the constructor runs.
		 */
		final ArrayMap<String, ArrayMap<String, String>> map = new ArrayMap<String, ArrayMap<String, String>>();
    	
		/**
		 * Entries directly under the root element are read first, then the entries of each
		 * "package" child of the root. Deeper nesting is not searched.
		 */
		XmlResourceProviderImpl(InputStream in) throws Exception {
			Document doc = XMLBuilderDelegator.createDocument(in, false);
			Element elm = XMLUtil.getFirstElementFromDocument(doc);
			processPackageElement(elm);
			
			Element[] packageElms = XMLUtil.getNamedChildElements(elm, "package");
			int length = packageElms.length;
			for (int i = 0; i < length; i++) {
				Element entry = packageElms[i];
				processPackageElement(entry);
			}
		}

		private final void processPackageElement(Element elm){
			Element[] childElms = XMLUtil.getNamedChildElements(elm, "entry");
			int length = childElms.length;
			for (int i = 0; i < length; i++) {
				Element entry = childElms[i];
				processResourceElement(entry);
			}
		}
		@SuppressWarnings("deprecation")
		private final void processResourceElement(Element entry){
				String key = XMLUtil.getAttribute(entry, "key");
				Element[] resourceList = XMLUtil.getNamedChildElements(entry, "resource");
				int size = resourceList.length;
				// Each "resource" child adds its text under the entry's key in its locale's map.
				// If a later resource has the same locale and key, it overwrites the earlier one.
				for(int index = 0; index < size; index++){
					Element resource = resourceList[index];
					String locale = XMLUtil.getAttribute(resource, "locale");
	
					String value = XMLUtil.getStringValue(resource);
					ArrayMap<String, String> tmp = map.get(locale);
					if(tmp == null) map.put(locale, (tmp = new ArrayMap<String, String>()));
					tmp.put(key, value);
				}
		}
		
		public final String[] getLocale() {
			return map.getKeyList().toArray(new String[map.size()]);
		}

		public final void publish(LocaleEntry entry){
			String name = entry.getLocale();
			// Only locales listed by getLocale are passed in by registResourceProvider, so the
			// lookup there finds a map.
			ArrayMap<String, String> tmpMap = map.get(name);
			int length = tmpMap.size();
			for(int index = 0; index < length; index++){
				String key = tmpMap.getKeyByIndex(index);
				String value = tmpMap.getValueByIndex(index);
				entry.regist(key, value);
			}
		}
    }
}
