/*
 * Adds one entry to a parameter map kept in the template's root mapping under this model's current
 * key, and creates that map on first use. The entry's name comes from the required "key"
 * attribute. Its value is either the literal "const" attribute or the result of a dotted "path".
 * The path's first segment is looked up according to "scope": the root mapping, the FreeMarker
 * environment, or the root mapping and then the environment. Each later segment is read as an
 * attribute of the value before it.
 */
package com.melrebex.broker.template.freemarker.mw;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.freemarker.TemplateUtilities;
import com.melrebex.broker.template.freemarker.model.TemplateDelegateModel;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.ArrayList;
import java.util.Map;

public final class DataBridgeOverHttpParamModel extends TemplateDelegateModel.Impl {
	
	@Override
	protected void delegate(Environment env, Map<String, String> attrs)
			throws TemplateException {
		// The map is fetched or created before any attribute is checked, so it exists even when a
		// check below throws.
		Map<String, Object> map = this.extractMap(env);
		String key = attrs.get("key");
		if (key == null) {
			throw new TemplateException(ResourceContext.getBundledMessage("key.attribute.missing"), env);
		}
		
		String const_ = attrs.get("const");
		if (const_ != null) {
			map.put(key, const_);
			return;
		}
		
		String path = attrs.get("path");
		if ((path == null) || (path.length() < 1)) {
			throw new TemplateException(ResourceContext.getBundledMessage("path.attribute.missing"), env);
		}
		
		String scope = attrs.get("scope");
		// A missing or blank scope means search; any other name is resolved through MAP to one of
		// the SCOPE_ values.
		int scopeValue = StringUtils.isNull(scope, true) ? SCOPE_search : (int)MAP.getConstantValue(scope);


		// For example "user.name" splits into ["user", "name"]; in env and search scope a first
		// segment of "_" means the whole data model.
		String[] elms = path.split("\\.");
		Object value = null;
		switch (scopeValue) {
		case SCOPE_root:
			value = TemplateUtilities.getRootMapping(env).get(elms[0]);
			break;
		case SCOPE_env:
			if ("_".equals(elms[0])) {
				value = env.getDataModel();
			}
			else {
				value = env.getVariable(elms[0]);
			}
			break;

		case SCOPE_search:
			value = TemplateUtilities.getRootMapping(env).get(elms[0]);
			if (value == null) {
				if ("_".equals(elms[0])) {
					value = env.getDataModel();
				}
				else {
					value = env.getVariable(elms[0]);
				}
			}
			break;
		default:
			break;
		}
		
		if (elms.length == 1) {
			map.put(key, value);
			return;
		}
		
		// pathValues keeps every step, e.g. for "user.name" it ends as [user, user's name], so a
		// failed lookup can describe how far the walk got.
		ArrayList<Object> pathValues = new ArrayList<Object>();
		Object attr;
		pathValues.add(value);
		for (int i = 1, length = elms.length ; i < length ; i++) {
			value = pathValues.get(pathValues.size() - 1);
			attr = TemplateUtilities.getAttribute(value, elms[i]);
			if (attr == null) {
				if (DebugEchoEvent.isEnable() == true) {
					DebugEchoEvent.fire(ResourceContext.getBundledMessage("cannot.find.attribute", path, Descripter.makeDescription(pathValues)));
				}
				// A missing attribute at any step stores a blank string rather than null.
				map.put(key, Constant.BLANK_STRING);
				return;
			}
			pathValues.add(attr);
		}
		
		value = pathValues.get(pathValues.size() - 1);
		map.put(key, value);
	}
	
	private final Map<String, Object> extractMap(Environment env) {
		Object obj = TemplateUtilities.getRootMapping(env).get(this.getCurrentKey());
		// A non-Map value already stored under the key is replaced by a fresh ArrayMap.
		if ((obj == null) || !(obj instanceof Map<?, ?>)) {
			obj = new ArrayMap<String, Object>();
			TemplateUtilities.getRootMapping(env).put(this.getCurrentKey(), obj);
		}
		return (Map<String, Object>)obj;
	}
	
	public static final int SCOPE_root = 0x1;
	public static final int SCOPE_env = 0x2;
	public static final int SCOPE_search = 0x3;
	
	private static final ClassConstantsMap MAP;
	static {
		MAP = new ClassConstantsMap(DataBridgeOverHttpParamModel.class, "SCOPE_");
	}
}
