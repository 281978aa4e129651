/*
 * Contract for models whose state is a set of values keyed by strings. The keys are String
 * constants annotated with AttributeField, and sub-interfaces add their own. Single values, list
 * entries and map entries are each read and edited by key. Models go through activate, deactivate
 * and destroy, report edits through fireModelChanged, and bracket bulk loading between startSync
 * and endSync. The XML codec relies on that bracket.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.util.AttributeInstance;

import java.util.List;
import java.util.Map;

public interface AttributeModel extends AttributeInstance, ModelFoundation{
	
	/**
	 * Marked descript, so the id is one of the attributes flagged for printing.
	 */
	@AttributeField(type = AttributeFieldType.STRING, desc="모델아이디", descript = true)
	String MODEL_ID = "model-id";
	
	@AttributeField(type = AttributeFieldType.STRING)
	String REFLECT_TARGET = "reflect-target";
	
	public String getId();
	public void setId(String id);
	
	public void setReflectTarget(Class target);
	public void setReflectTarget(String target);
	public String getReflectTarget();
	
	public void syncFromModel(AttributeModel model);
	public void syncFromMap(Map<String, Object> map);
	
	public Class[] getInterfaces();
	
	/**
	 * The XML codec calls this once for each decoded child element, between startSync and endSync.
	 */
	public void loadAttribute(String key, Object value);
	
	public Object getMapAttributeEntry(String key, Object entryKey);
	public Object setMapAttributeEntry(String key, Object entryKey, Object value);
	public boolean containMapAttributeEntry(String key, Object entryKey);
	public Object removeMapAttributeEntry(String key, Object entryKey);

	public int addListAttribute(String key, Object value);
	public int addListAttribute(String key, Object value, int index);
	public Object setListAttribute(String key, Object value, int index);
	public boolean containListAttribute(String key, Object value);
	public Object removeListAttribute(String key, Object value);
	public Object removeListAttribute(String key, int index);
	public int changeListIndex(String key, Object value, int index);
	/**
	 * ContainerModelHandler passes true here when fetching CHILDREN, expecting an ArrayMap even
	 * before any child is stored.
	 */
	public Object getAttribute(String key, boolean useDefault);
	public List getListAttribute(String key, boolean useDefault);
	public List getCheckedListAttribute(String key, int componentType);
	public Map getMapAttribute(String key, boolean useDefault);
	
	public void validateModel();
		
	public Map<String, Object> getValueMap();
	
	/**
	 * Handlers pass a numeric event code, the affected value and its option.
	 * ContainerModelHandler, for example, sends the child and its position.
	 */
	public void fireModelChanged(String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption);
	public void fireModelChanged(String key);
	
	public void inspect();
	
	public void destroy();
	
	public boolean isActivate();
	
	public void activate();
	
	public void deactivate();
	
	/**
	 * ContainerModelHandler registers CHILDREN as fixed when a container is created.
	 */
	public void registFixedAttribute(String key);
	public void removeFixedAttribute(String key);
	public boolean isFixedAttribute(String key);
	
	public ModelInfoEntry getInfoEntry();
	
	public void syncAttributeRelation();
	
	public void setDummyModel(boolean dummy);
	
	public boolean isDummyModel();
	
	public void startSync();
	
	public void endSync();
	
	public boolean isSynch();
}
