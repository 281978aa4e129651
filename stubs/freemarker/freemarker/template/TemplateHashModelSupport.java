// A stand-in for freemarker.template.TemplateHashModelSupport, a type of a patched FreeMarker that cannot be had:
// a hash model whose entries can also be set.
package freemarker.template;

public interface TemplateHashModelSupport extends TemplateHashModel {
	void put(String key, Object value);
}
