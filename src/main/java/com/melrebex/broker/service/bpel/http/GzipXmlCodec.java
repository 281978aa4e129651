/*
 * Serializes an object to XML (root element "param", UTF-8) for an HTTP invocation and reads the
 * reply back, wrapping both directions in gzip when compress is set. The two shared instances
 * differ only in that flag and in the header values chosen in the constructor. encode swallows any
 * failure. decode never throws and returns the caught Throwable as its result, so callers must
 * check the type of the returned object.
 */
package com.melrebex.broker.service.bpel.http;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.io.OutputStreamDelegator;
import com.melrebex.broker.io.SizeLimitInputStream;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.http.HttpInvokeCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * HttpInvoker 標準圧縮コーデックです。
 */
public final class GzipXmlCodec implements HttpInvokeCodec {

    /** gzip */
    public static final GzipXmlCodec COMPRESSED_CODEC = new GzipXmlCodec(true);

    /** 非圧縮 */
    public static final GzipXmlCodec PLAIN_CODEC = new GzipXmlCodec(false);

    /** 圧縮適用フラグ true の場合 gzip で圧縮します。 */
    final boolean compress;

    /** ヘッダ */
    final Map<String, String> header = new ArrayMap<String, String>();

    /** ヘッダマップ */
    final Map<String, String> headerMap;

    /**
     * コンストラクタ
     * 
     * @param compress 圧縮適用フラグ
     */
    private GzipXmlCodec(boolean compress) {
        this.compress = compress;

        header.put("Accept", "application/xml");
        header.put("Accept-Encoding", (compress ? "gzip" : "deflate"));
        header.put("Accept-Charset", "utf-8");
        header.put("Content-Encoding", (compress ? "gzip" : "deflate"));

        // The read-only view is built once over a map that is not changed after construction, so
        // each caller of getHeaderMap receives the same map.
        this.headerMap = Collections.unmodifiableMap(header);
    }

    @Override
    public String getTargetContentType() {
        return "application/xml";
    }

    @Override
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    @Override
    public final void encode(Object target, OutputStream ostream) {
        OutputStreamDelegator delegator = new OutputStreamDelegator(ostream);
        GZIPOutputStream gzip = null;
        try {
            if (compress) {
                gzip = new GZIPOutputStream(delegator);
                XMLSerializer.getSerializer().serialize(target, gzip, "param", "utf-8");
                // Writes the remaining compressed data and the gzip trailer before the delegator
                // is flushed; without it the receiver would get a truncated gzip stream.
                gzip.finish();
            } else {
                XMLSerializer.getSerializer().serialize(target, delegator, "param", "utf-8");
            }

            delegator.flush();
        } catch (Throwable thw) {
            // 書き込みエラーは無視します
        } finally {
            ObjectFinalizer.close(gzip);
        }
    }

    @Override
    public final Object decode(InputStream istream, long limit) {
        @SuppressWarnings("resource") InputStream input = null;
        GZIPInputStream gzip = null;
        try {
            // The size limit wraps the raw stream before decompression, so limit counts the bytes
            // received, which are compressed bytes when compress is true.
            input = new SizeLimitInputStream(istream, limit);

            if (compress) {
                gzip = new GZIPInputStream(input);
                // Once wrapped, input is cleared so the finally block closes the chain only
                // through gzip instead of closing the inner stream a second time.
                input = null;

                return XMLSerializerDelegator.loadFromStream(gzip, Object.class);
            } else {
                return XMLSerializerDelegator.loadFromStream(input, Object.class);
            }
        } catch (Throwable thw) {
            // 読み込みエラーは例外オブジェクトを結果として返します
            return thw;
        } finally {
            ObjectFinalizer.close(gzip);
            ObjectFinalizer.close(input);
        }
    }
}

// EOF
