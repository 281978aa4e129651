/*
 * Singleton that writes Java objects as JSON through a set of codecs. The codecs are held with a
 * comparator that puts lower priority numbers first. encode offers the value to each codec in
 * turn, and the first one that accepts it writes it to the Appendable. Only a catch-all value
 * codec is registered, and it uses the largest priority number.
 */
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

            // The result is negative when o1 has the lower number, so o1 sorts first; for example,
            // 5 - 10 = -5.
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
        codecs.add(new ValueCodec());
    }

    /**
     * 기본 codec. null, boolean, 숫자, 문자열, Map, Collection, 배열, bean 을 org.json 으로 쓴다.
     */
    static final class ValueCodec extends JSONCodec {

        ValueCodec() {
            // Integer.MAX_VALUE is the largest possible priority number, so under CodecComparator
            // this codec sorts after any other.
            super(Integer.MAX_VALUE);
        }

        protected final String getTypeString() {
            return "value";
        }

        protected final boolean canAnalyze(final Object obj) {
            // It accepts every object, including null, so encode never reaches the exception while
            // this codec is registered.
            return true;
        }

        protected final void encode(final Object obj, final Appendable writer) throws IOException {
            writer.append(org.json.JSONWriter.valueToString(obj));
        }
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

        // This is reached only when no codec's canAnalyze returns true for obj.
        throw new JSONCodecNotFoundException(obj);
    }
}
