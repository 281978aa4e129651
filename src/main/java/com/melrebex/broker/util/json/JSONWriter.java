package com.melrebex.broker.util.json;

import java.io.Writer;

/**
 * JSON 텍스트를 Writer 에 쓰는 클래스. 작업은 org.json 의 JSONWriter 가 한다.
 */
public class JSONWriter extends org.json.JSONWriter {

    /**
     * Passes w unchanged to the org.json writer.
     */
    public JSONWriter(Writer w) {
        super(w);
    }
}
