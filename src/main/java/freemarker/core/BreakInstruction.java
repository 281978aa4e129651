/*
 * Template element for the break directive. Running it throws a shared Break exception, unwinding
 * the template's execution until a caller catches Break.
 */
package freemarker.core;

final class BreakInstruction extends TemplateElement {
    
    static class Break extends RuntimeException {
        
        private static final long serialVersionUID = 7378233350522798195L;

        /**
         * A single shared instance is thrown for every break, so no exception is allocated per
         * throw.
         */
        static final Break INSTANCE = new Break();
        
        private Break() { }

    }
    
    @Override
    void accept(Environment env) {
        throw Break.INSTANCE;
    }

    @Override
    public String getCanonicalForm() {
        return "<#break/>";
    }

    @Override
    public String getDescription() {
        return "break [" + getStartLocation() + "]";
    }
    
}
