/*
 * Contract for objects that can render their current state as JSON text.
 */
package com.melrebex.broker.util.json;

public interface JSONString {

    /**
     * 現在の情報をJSON形式で出力する。 
     */
    public String toJSONString();
}
