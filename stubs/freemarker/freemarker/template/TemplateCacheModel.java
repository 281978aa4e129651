// A stand-in for freemarker.template.TemplateCacheModel, a type of a patched FreeMarker that cannot be had:
// a model holding a resource that is released by destroy().
package freemarker.template;

public interface TemplateCacheModel extends TemplateModel {
	void destroy();
}
