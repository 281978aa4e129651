package com.melrebex.broker.util.json;

import java.io.StringWriter;

/**
 * JSON形式の文字列を生成するクラス。
 */

public class JSONStringer extends JSONWriter {

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // A StringWriter keeps the whole text in memory so toString can hand it back.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not balanced with calls to <code>endArray</code>).
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Text is returned only in mode 'd'. Any other mode gives null, so callers must check the
        // result.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
