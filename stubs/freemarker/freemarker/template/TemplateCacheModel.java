// A stand-in for freemarker.template.TemplateCacheModel, a type of a patched FreeMarker that cannot be had:
// a model holding a resource (its destroy() is called on the model itself, never through this type).
package freemarker.template;

public interface TemplateCacheModel extends TemplateModel {
}
