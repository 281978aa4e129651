package com.melrebex.broker.util.json.serialize;

import com.melrebex.broker.util.ArrayDelegator;

import java.io.IOException;
import java.util.Comparator;

/**
 * Javaオブジェクトを、JSON形式の文字列に書き出すクラス。
 */
public final class JSONSerializer {

    static class CodecComparator implements Comparator<JSONCodec> {

        public final int compare(final JSONCodec o1, final JSONCodec o2) {

            return o1.priority - o2.priority;
        }
    }

    private static final JSONSerializer serializer = new JSONSerializer();

    public static final JSONSerializer getSerializer() {
        return serializer;
    }

    private final ArrayDelegator<JSONCodec> codecs;

    private JSONSerializer() {

        codecs = new ArrayDelegator<JSONCodec>(JSONCodec.class, new CodecComparator());
    }

    /**
     * Object obj をJSON形式の文字列としてwriterに書き出します。
     * 
     * @param obj 変換元のオブジェクト
     * @param writer 書き出し先Writer
     * @throws IOException
     */
    public final void encode(final Object obj, final Appendable writer) throws IOException {

        for(JSONCodec codec : codecs.get()) {

            if(codec.canAnalyze(obj)) {

                codec.encode(obj, writer);
                return;
            }
        }

        throw new JSONCodecNotFoundException(obj);
    }
}
