/*
 * Adds change listeners and selector loading to the AttrBaseImpl attribute map. Writes fire events
 * through a delegator that is created when the first listener registers; until then, including
 * during construction, nothing is sent. Selector entries load before those of another model, so on
 * a shared key the other model's value wins.
 */
package com.melrebex.broker.util;

import java.util.Collections;
import java.util.Map;

public abstract class AttrBaseModel extends AttrBaseImpl implements AttributeInstance{

	private static final long serialVersionUID = -7700918912098379018L;
	
	private transient AttributeInstanceEventDelegator eventDelegator = null;
	private transient Map<String,Object> exportMap = null;
	
	protected AttrBaseModel(){
		this(null, true, null);
	}
	protected AttrBaseModel(AttrBaseModel other){
		this(other, true, null);
	}
	protected AttrBaseModel(AttrBaseModel other, boolean share){
		this(other, share, null);
	}
	protected AttrBaseModel(ISelector selector){
		this(null, true, selector);
	}
	private AttrBaseModel(AttrBaseModel other, boolean share, ISelector selector){
		if(selector!=null)
			load(selector);
		this.loadFromOther(other,share);
	}
	
	public final synchronized void registEventListener(AttributeInstanceEventListener listener) {
		if(this.eventDelegator==null)
			this.eventDelegator = new AttributeInstanceEventDelegator(this);
		this.eventDelegator.registEventListener(listener);
	}
	public final synchronized void removeEventListener(AttributeInstanceEventListener listener) {
		if(this.eventDelegator==null)
			return;
		this.eventDelegator.removeEventListener(listener);
	}
	
	public final void load(ISelector selector){
		String[] names = selector.getParameterList();
		int length = selector.getParameterLength();
		for(int i=0;i<length;++i){
			String name = names[i];
			// The default isValidAttrName accepts no name, so load adds nothing unless a subclass
			// overrides it. A null value from the selector removes the key.
			if(isValidAttrName(name)){
				Object value = selector.getObject(name);
				this.setAttribute(names[i], value);
			}
		}
	}
	protected boolean isValidAttrName(String name){
		return false;
	}
	
	public final ISelector getSelector(){
		
		return MapDelegateSelector.getInstance(getAttr());
	}
	
	public final Map<String,Object> getExportMap(){
		// Cached unmodifiable view of the live map, so later writes show through it.
		if(this.exportMap==null)
			this.exportMap = Collections.<String,Object>unmodifiableMap(getAttr());
		return this.exportMap;
	}
	
	public final ArrayMap<String,Object> getAttributeMap(){
		return getAttr();
	}
	protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
		// Every change, removals included, is reported as NORMAL_ATTRIBUTE_CHANGE. The new value
		// goes in the target slot and the old value in the add slot.
		if(this.eventDelegator!=null)
			this.eventDelegator.valueChanged(key, AttributeInstanceEventListener.NORMAL_ATTRIBUTE_CHANGE, newValue, null, oldValue, null);
	}
}
