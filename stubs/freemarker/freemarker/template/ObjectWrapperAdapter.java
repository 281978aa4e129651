// A stand-in for freemarker.template.ObjectWrapperAdapter, a type of a patched FreeMarker that cannot be had:
// the base of an ObjectWrapper written outside FreeMarker.
package freemarker.template;

public abstract class ObjectWrapperAdapter implements ObjectWrapper {
}
