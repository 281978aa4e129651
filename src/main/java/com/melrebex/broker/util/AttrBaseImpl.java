/*
 * Keeps named attributes in an index-addressable map and gives subclasses hooks to filter values,
 * supply defaults, react to changes, and choose which keys are serialized or compared. A read of a
 * missing key can fill it from getDefaultAttribute, storing the result through setAttribute so the
 * change hook fires. The map is transient, so Java serialization goes through serialize and
 * deserialize, which write a count followed by key/value pairs. Copying from another instance
 * either shares the values or recursively clones nested AttrBaseImpl values.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public abstract class AttrBaseImpl implements AttrBase, Serializable{

	private static final long serialVersionUID = 2115506922302439145L;
	
	/**
	 * Transient because serialize writes it by hand; deserialization skips this class's
	 * constructor, so deserialize must recreate it when null.
	 */
	private transient ArrayMap<String,Object> attr = null;
	
	protected AttrBaseImpl(){
		this.attr = new ArrayMap<String,Object>();
	}
	
	public final void setAttribute(String key, Object value){
		Object old = null;
		Object filteredValue = null;
		// A null value means removal: an absent key returns with no event, while a removed key is
		// still passed through the filter and reported.
		if(value==null){
			old = this.attr.remove(key);
			if(old==null)
				return;
			filteredValue = filterAttribute(key, value);
		}else{
			old = this.attr.get(key);
			// The filter runs before the equality test, so a value the filter maps to the current
			// one fires no change.
			filteredValue = filterAttribute(key, value);
			if(old!=null && old.equals(filteredValue))
				return;
			this.attr.put(key,filteredValue);
		}
		fireAttributeChange(key,old,filteredValue);
	}
	public final Object getAttribute(String key) {
		return getAttribute(key, null);
	}
	public final Object getAttribute(String key, Object defaultValue) {
		Object value = this.attr.get(key);
		// Defaults are consulted only when the caller passes none, and a found default is stored;
		// e.g. if getDefaultAttribute("x") gives 5, the first read stores 5 and fires a change
		// from null to 5.
		if(value==null && defaultValue==null){
			Object elm = getDefaultAttribute(key);
			if(elm != null)
				setAttribute(key, elm);
			return elm;
		}
		return (value==null)?defaultValue:value;
	}
	public final <T> T getTypedAttribute(String key, Class<T> type){
		Object obj = getAttribute(key);
		if(obj==null)
			return null;
		return TypeConvertUtil.convert(obj, type, false);
	}
	public Object getDefaultAttribute(String key){
		return null;
	}
	
	public final String getStringAttribute(String property){
		return (String)getTypedAttribute(property, String.class);
	}
	public final Number getNumericAttribute(String property){
		return (Number)getTypedAttribute(property, Number.class);
	}
	public boolean getBooleanAttribute(String property){
		Boolean value = (Boolean)getTypedAttribute(property, Boolean.class);
		// A null result from the lookup or conversion counts as false.
		return value!=null && value.booleanValue();
	}
	protected final String getAttributeDescription(){
		StringBuffer buffer = null;
		try{
			// The buffer is borrowed from ResourceContext and handed back in the finally block
			// even when building the description throws.
			buffer = ResourceContext.getAppendable();
			generateAttributeDescription(buffer);
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
	protected final void generateAttributeDescription(StringBuffer buffer){
		buffer.append(Descripter.makeDescription(attr));
	}
	
	protected final ArrayMap<String,Object> getAttr(){
		return this.attr;
	}
	/**
	 * Any failure during reflective construction yields null, which the deep copy in loadFromOther
	 * treats as a reason to skip that entry.
	 */
	protected AttrBaseImpl newInstance(){
		try{
			return getClass().newInstance();
		}catch(Throwable t){
			return null;
		}
	}
	
	protected final void loadFromOther(AttrBaseImpl other){
		loadFromOther(other,true);
	}
	protected final void loadFromOther(AttrBaseImpl other, boolean share){
		if(other==null)
			return;
		// Sharing copies the value references; otherwise nested AttrBaseImpl values are cloned
		// recursively, and one whose class cannot be instantiated is left out of the copy.
		if(share)
			this.attr.putAll(other.attr);
		else{
			ArrayMap<String,Object> source = other.attr;
			int length = source.size();
			for(int i=0;i<length;++i){
				String key = source.getKeyByIndex(i);
				Object value = source.getValueByIndex(i);
				if(value instanceof AttrBaseImpl){
					AttrBaseImpl attrModel = (AttrBaseImpl)value;
					AttrBaseImpl model = attrModel.newInstance();
					if(model!=null){
						model.loadFromOther(attrModel,false);
						this.attr.put(key,model);
					}
				}else
					this.attr.put(key,value);
			}
		}
	}
	
	protected Object filterAttribute(String key, Object value){
		return value;
	}
	protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
	}
	
	protected final boolean compare(AttrBaseImpl other){
		int length = this.attr.size();
		for(int i=0;i<length;++i){
			String key = this.attr.getKeyByIndex(i);
			Object obj = this.attr.getValueByIndex(i);
			// Only Serializable values and only this instance's keys are checked, so extra keys in
			// the other instance do not affect the result.
			if(obj instanceof Serializable){
				Object tmp = other.attr.get(key);
				if(!TypeConvertUtil.compareObject(obj, tmp))
					return false;
			}
		}
		return true;
	}
	
	public String toString(){
		return this.attr.toString();
	}
	
	protected boolean isSerializeAttribute(String name){
		return true;
	}
	protected boolean isCompareableAttribute(String name){
		return true;
	}
	
	public String getTargetClassName(){
		return null;
	}
	
	public final void serialize(OutputStream out) throws IOException {
		StreamSerializer serializer = StreamSerializer.getSerializer();
		List<String> list = null;
		try{
			list = ResourceContext.getList();
			// A first pass collects the keys that pass isSerializeAttribute and are encodable, so
			// the count written before the pairs matches them; e.g. three attributes with one
			// unencodable write 2 and then two pairs.
			int length = this.attr.size();
			for(int i=0;i<length;++i){
				String key = this.attr.getKeyByIndex(i);
				Object obj = this.attr.getValueByIndex(i);
				if(isSerializeAttribute(key)){
					if(serializer.canEncode(obj))
						list.add(key);
				}
			}
			length = list.size();
			SerializeCodecs.encodeInteger(length, out);
			for(int i=0;i<length;++i){
				String key = list.get(i);
				Object obj = this.attr.getValue(key);
				SerializeCodecs.encodeString(key, out);
				serializer.encode(out, obj);
			}
		}finally{
			ResourceContext.recycleList(list);
		}
	}
	private void writeObject(ObjectOutputStream stream) throws IOException{
		stream.defaultWriteObject();
		// Attribute pairs follow the default fields, matching the read order in readObject.
		this.serialize(stream);
	}
	public final void deserialize(InputStream in) throws IOException {
		if(this.attr==null)
			this.attr = new ArrayMap<String,Object>();
		StreamSerializer serializer = StreamSerializer.getSerializer();
		int length = SerializeCodecs.decodeInteger(in);
		for(int i=0;i<length;++i){
			String key = SerializeCodecs.decodeString(in);
			Object value = serializer.decode(in);
			this.attr.put(key, value);
		}
		// Subclass hook that runs after every pair is loaded.
		syncSerializeInfo();
	}
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
		stream.defaultReadObject();
		this.deserialize(stream);
	}
	protected void syncSerializeInfo(){
		return;
	}
	
	public int hashCode(){
		int hash = 0;
		int length = this.attr.size();
		for(int i=0;i<length;++i){
			String key = this.attr.getKeyByIndex(i);
			if(isCompareableAttribute(key))
				hash += key.hashCode() ^ Objects.hashCode(this.attr.getValueByIndex(i));
		}
		return hash;
	}
	public boolean equals(Object obj){
		// Object.equals is an identity check, so the same instance returns immediately.
		if(super.equals(obj))
			return true;
		if(obj instanceof AttrBaseImpl){
			ArrayMap<String,Object> temp = ((AttrBaseImpl)obj).attr;
			int length = this.attr.size();
			for(int i=0;i<length;++i){
				String key = this.attr.getKeyByIndex(i);
				Object value = this.attr.getValueByIndex(i);
				if(isCompareableAttribute(key)){
					Object tmpValue = temp.get(key);
					// A missing or null counterpart is a mismatch; only this side's keys are
					// checked, so an empty instance equals any AttrBaseImpl.
					if(tmpValue==null)
						return false;
					else if(!tmpValue.equals(value))
						return false;
				}
			}
			return true;
		}
		return false;
	}
}
