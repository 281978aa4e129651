/*
 * Loads message templates once from the resource.xml beside this class and formats them with
 * arguments. An entry with a blank name becomes the default, and the others are keyed by trimmed
 * name, with later entries replacing earlier ones. getBundle looks up the group and then the key,
 * falling back to the default entry at each step.
 */
package com.melrebex.magent;

import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

public final class BundleResource
{
	private final static BundleResource instance = 
	new BundleResource();

	public final static BundleResource getInstance(){
		return instance;
	}

	final HashMap<String, BundleResourceEntry> map = 
	new HashMap<String, BundleResourceEntry>();
	
	BundleResourceEntry defaultEntry = null;
	
	private BundleResource()
	{
		final BundleResourceEntry[] entrys = XMLSerializerDelegator.iterateFromClassStream(BundleResource.class, "resource.xml", BundleResourceEntry.class);
		for (BundleResourceEntry elm : entrys)
		{
			String name = elm.getName();
			if (name==null || name.trim().length()<1){
				defaultEntry = elm;
			} else {
				map.put(name.trim(), elm);
			}
		}
	}
	
	/**
	 * Needs a default entry whenever the group or key is missing. For example, the key auth.fail
	 * with two args and no template becomes "auth fail[{0}][{1}]", and StringUtils.transferString
	 * then fills the args in between { and }.
	 */
	String getBundle(String groupName, String key, String...args)
	{
		final BundleResourceEntry entry = 
		(map.containsKey(groupName)) ? map.get(groupName) : defaultEntry;
		
		String src = entry.getProperty(key);
		if (src==null)
			src = defaultEntry.getProperty(key);

		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer();
			if (src==null)
			{
				// fall back to the key itself with one placeholder per argument
				buffer.setLength(0);
				buffer.append(key.replace('.',' '));
				for (int i=0;i<args.length;i++){
					buffer.append('[');
					buffer.append('{');
					buffer.append(String.valueOf(i));
					buffer.append('}');
					buffer.append(']');
				}
				src = buffer.toString();
			}
			
			buffer.setLength(0);
			StringUtils.transferString(buffer, src, args, "{", "}");
			
			return buffer.toString();
		} catch (IOException ex){
			return src+" "+ex.toString();
		} finally {
			buffer = null;
		}
	}
	
}
