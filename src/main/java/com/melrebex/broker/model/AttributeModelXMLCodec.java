/*
 * Single shared codec that turns AttributeModel instances into XML elements and back. write tags
 * the element as a model with its class name. It then walks the attribute entries that
 * ModelContext holds for that class and appends one named child element per non-null, serializable
 * value. read resolves and instantiates the class and opens a sync bracket. Inside
 * DigestUtil.setup it decodes each child element through the codec factory and loads it under the
 * element's name, then closes the bracket. Any failure surfaces as XMLDigestFailException with
 * code 3.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.PrimitiveObjectTypes;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.xml.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class AttributeModelXMLCodec extends XMLDigestCodec implements PrimitiveObjectTypes{

	private static final String MODEL_INDEX = "model";
	
	/**
	 * The constructor is private, so callers obtain this one instance through getCodec.
	 */
	private static final AttributeModelXMLCodec codec = new AttributeModelXMLCodec();
	
	public static AttributeModelXMLCodec getCodec(){
		return codec;
	}
	
	private AttributeModelXMLCodec(){
		super();
	}

	@Override
	protected final boolean write(Element elm, final Object obj) throws XMLDigestFailException {
		
		// Returning false tells the caller this codec does not handle the object.
		if(!(obj instanceof AttributeModel)){
			return false;
		}
		
		AttributeModel model = (AttributeModel) obj;

		try{
			elm.setAttribute("type", MODEL_INDEX);
			elm.setAttribute("clazz", model.getClass().getName());
			
			ModelInfoEntry info = ModelContext.getContext().getInstance(model.getClass());
			ModelAttrEntry[] attrs = info.getAttrs();
			
			// Loops up to info.getLength() rather than the array length.
			for(int i = 0, length = info.getLength(); i < length; i++){
				
				ModelAttrEntry entry = attrs[i];
				
				// For example, BridgeModel's node-instance keys are serialize=false, so only node
				// names and terminals are written.
				if(!entry.getAnnotation().serialize()){
					continue;
				}

				String key = entry.getFieldValue();
				Object value = model.getAttribute(key);
				
				if(value != null){
					XMLSerializerDelegator.appendNamedElement(elm, key.toString(), value);
				}
			}
			
			return true;
		}catch(Throwable thw){
			// The partly built element is attached as the target body so the failure shows what
			// had been written so far.
			throw new XMLDigestFailException(3, thw).setTargetBody(XMLUtil.getNodeToString(elm));
		}
	}

	@Override
	protected final Object read(final Object parent, Node node) throws XMLDigestFailException {
		
		Class<?> clazz = XMLSerializerDelegator.extractClass(node);
		
		// Non-model classes yield null instead of an exception.
		if(!AttributeModel.class.isAssignableFrom(clazz)){
			return null;
		}
		
		final Element elm = (Element) node;
		
		try{
			if(!AttributeModel.class.isAssignableFrom(clazz)){
				throw new XMLDigestFailException(
					3, 
					StringUtils.getSequenceMappedMessage(
						"invalid.attr.model.class", 
						clazz.getName()
					)
				);
			}
			
			final AttributeModel attrModel = (AttributeModel) XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);
		
			// Opened before any attribute is loaded and closed only after all child elements are
			// processed.
			attrModel.startSync();
			
			XMLUtil.SubElementProcessor processor = new XMLUtil.SubElementProcessor(){

				@Override
				public void process(Element elm) throws Throwable {
					
					String key = elm.getNodeName();
					// Each child element is decoded with the same parent that read received, so
					// nested values share that parent context.
					Object value =  XMLDigestCodecFactory.getFactory().decode(parent, elm);

					attrModel.loadAttribute(key, value);
				}
			};

			DigestUtil.setup(clazz, attrModel, parent, new DigestUtil.ObjectInitializer(){
				
				public void initialize() throws Throwable{
					XMLUtil.processChildElement(elm, null, processor);
				}
			}, true);
			
			attrModel.endSync();
			
			return attrModel;
		}catch(Throwable thw){
			if(thw instanceof XMLDigestFailException){
				throw (XMLDigestFailException) thw;
			}
			throw new XMLDigestFailException(3, thw);
		}
	}
}
