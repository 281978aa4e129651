// A stand-in for freemarker.template.TemplateHashModelSupport, a type of a patched FreeMarker that cannot be had:
// a hash model whose entries can also be set (put() is called on the model itself, never through this type).
package freemarker.template;

public interface TemplateHashModelSupport extends TemplateHashModel {
}
