package com.melrebex.broker.util.json.serialize;

import java.io.IOException;

/**
 * Base for JSON encoders. canAnalyze reports whether encode can handle an object.
 */
public abstract class JSONCodec {

    /**
     * Fixed at construction and readable only within this package.
     */
    final int priority;

    protected JSONCodec(int newPriority) {
        priority = newPriority;
    }

    /**
     * Get the json type string.
     * 
     * @return feature string of json type.
     */
    protected abstract String getTypeString();

    /**
     * Can analyze the object send parametes.
     * 
     * @param obj 対象のオブジェクト
     * @return 判別できた場合はtrue, できなかった場合はfalse
     */
    protected abstract boolean canAnalyze(Object obj);

    /**
     * JSON文字形式にしてAppendableに書き出す。
     * 
     * @param obj 対象のオブジェクト
     * @param writer journalizer of encoded info.
     * @throws IOException
     */
    protected abstract void encode(Object obj, Appendable writer) throws IOException;
}
