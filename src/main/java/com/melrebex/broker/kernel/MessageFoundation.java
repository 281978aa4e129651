/*
 * Base for message objects that carry all their data as named attributes in an ArrayMap. The typed
 * constructors set the id, type and creation time, and the request source and destination are set
 * later. serialize and deserialize write and read the map together with a charset name and a hop
 * counter, with storePrepare and loadComplete as subclass hooks around them. Values replaced or
 * removed through setAttribute are passed to ObjectFinalizer. Closeable or Destroyable values can
 * be wrapped in ObjectDelegator and are unwrapped on read, and closing finalizes the whole map.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.Destroyable;
import com.melrebex.broker.lang.ObjectDelegator;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * イベント情報定義<br>
 * <br>
 * イベント定義用の抽象クラス。
 */
@Deprecated
public abstract class MessageFoundation extends CloseAdapter implements StreamSerializable {

    /** ヌルイベントタイプ */
    public static final int NULL_TYPE = 0;

    /** メッセージID */
    private static final String KEY_MESSAGE_ID = "message-id";
    /** メッセージ種別 */
    private static final String KEY_MESSAGE_TYPE = "message-type";
    /** メーセージ時刻 */
    private static final String KEY_MESSAGE_TIME = "message-time";
    /** リクエスト発信元 */
    private static final String KEY_REQUEST_SRC = "request-source";
    /** リクエスト送信先 */
    private static final String KEY_REQUEST_DEST = "request-destination";


    /**
     * クローン生成フラグ
     */
    final boolean clone;

    /**
     * クローンイベント生成用コンストラクタ
     */
    protected MessageFoundation() {
        // The no-argument form marks the instance as a clone and leaves the map empty. The id,
        // type and time stay absent until deserialize or merge fills them.
        this(true);
    }

    protected MessageFoundation(int type) {
        this(Constant.BLANK_STRING, type);
    }

    protected MessageFoundation(String id, int type) {
        this(false);

        this.setAttribute(MessageFoundation.KEY_MESSAGE_ID, id);
        this.setAttribute(MessageFoundation.KEY_MESSAGE_TYPE, Integer.valueOf(type));
        // The time is taken when the object is built, in milliseconds since the epoch.
        this.setAttribute(MessageFoundation.KEY_MESSAGE_TIME, Long.valueOf(System.currentTimeMillis()));
    }

    private MessageFoundation(boolean clone) {
        super(true);

        this.clone = clone;
        // Every constructor path reaches here, so attr is non-null until innerClose clears it.
        this.attr = new ArrayMap<String, Object>();
    }

    /**
     * イベントの種類を特定するための情報を取得
     * 
     * @return イベント ID
     */
    public final String getMessageID() {
        return this.getStringAttribute(MessageFoundation.KEY_MESSAGE_ID);
    }

    /**
     * イベント時刻を取得
     * 
     * @return 時刻
     */
    public final long getMessageTime() {
        // A missing time or type reads as Constant.DEFAULT_NUMBER through getNumericAttribute.
        return this.getNumericAttribute(MessageFoundation.KEY_MESSAGE_TIME).longValue();
    }

    /**
     * イベント分類用の情報を取得
     * 
     * @return イベント分類
     */
    public final int getMessageType() {
        return this.getNumericAttribute(MessageFoundation.KEY_MESSAGE_TYPE).intValue();
    }

    /**
     * リクエスト発信元情報設定
     * 
     * @param requestSource
     *            リクエスト発信元
     */
    public final void setRequestSource(String requestSource) {
        this.setAttribute(MessageFoundation.KEY_REQUEST_SRC, requestSource);
    }

    /**
     * リクエスト発信元情報取得
     * 
     * @return リクエスト発信元情報
     */
    public final String getRequestSource() {
        return this.getStringAttribute(MessageFoundation.KEY_REQUEST_SRC);
    }

    /**
     * リクエスト送信先設定
     * 
     * @param requestDestination
     *            リクエスト送信先
     */
    public final void setRequestDestination(String requestDestination) {
        this.setAttribute(MessageFoundation.KEY_REQUEST_DEST, requestDestination);
    }

    /**
     * リクエスト送信先取得
     * 
     * @return リクエスト送信先
     */
    public final String getRequestDestination() {
        return this.getStringAttribute(MessageFoundation.KEY_REQUEST_DEST);
    }

    /**
     * attribute 属性値を数値型として取得
     * 
     * @param property
     *            属性名
     * @return 属性値
     */
    public final Number getNumericAttribute(String property) {
        Object value = this.getAttribute(property);

        // Null gives Constant.DEFAULT_NUMBER and a Number is returned as is. Anything else is
        // parsed as a long: the string 42 gives 42L, while abc logs a warning and gives the
        // default.
        if (value == null) {
            return Constant.DEFAULT_NUMBER;
        } else if (value instanceof Number) {
            return (Number) value;
        } else {
            try {
                return Long.parseLong(value.toString());
            } catch (Throwable thw) {
                // 数値変換に失敗時は警告を出力しデフォルト値を返す。
                CommonLogGW.warn(ResourceContext.getBundledMessage("numeric.convert.error", value.toString()), thw);
                return Constant.DEFAULT_NUMBER;
            }
        }
    }

    /**
     * attribute の格納状況検査
     * 
     * @param property
     *            属性名
     * @return 格納済みの場合 true
     */
    public final boolean containAttribute(String property) {
        return this.attr.containsKey(property);
    }

    /**
     * イベント情報クローン生成フラグ取得
     * 
     * @return クローン可否
     */
    public final boolean isClone() {
        return this.clone;
    }

    /** 文字コードセット */
    String charset = Constant.FILE_ENCODING;

    /**
     * 文字コードセット取得
     * 
     * @return 文字コードセット
     */
    public final String getCharset() {
        return this.charset;
    }

    /**
     * 文字コードセット設定
     * 
     * @param charset
     *            セットする文字コードセット
     */
    public final void setCharset(String charset) {
        this.charset = charset;
    }

    /** デシリアライズ毎に加算される値 */
    int hope = MessageFoundation.NULL_TYPE;

    /** 動的属性管理 attribute */
    ArrayMap<String, Object> attr = null;

    /**
     * イベントクラスタイプ取得
     * 
     * @return クラス
     */
    public abstract Class<? extends MessageFoundation> getEventClassType();

    @Override
    public final String getTargetClassName() {
        return this.getEventClassType().getName();
    }

    @Override
    public final void deserialize(InputStream in) throws IOException {
        // The counter grows by one on every read. A new message writes 0, the receiver reads it as
        // 1, and if that receiver forwards the message, the next receiver reads 2.
        this.hope = SerializeCodecs.decodeInteger(in) + 1;
        this.charset = SerializeCodecs.decodeString(in);

        // 属性読み込み
        ObjectFinalizer.finalizeMap(this.attr);
        // Values already in the map are passed to ObjectFinalizer.finalizeMap before the decoded
        // pairs go into the same map. The read order of counter, charset and map matches the write
        // order in serialize.
        SerializeCodecs.decodeMap(in, this.attr);

        this.loadComplete();
    }

    @Override
    public final void serialize(OutputStream out) throws IOException {
        // storePrepare runs before anything is written, so a subclass can move its fields into
        // attributes that are then encoded.
        this.storePrepare();

        SerializeCodecs.encodeInteger(this.hope, out);
        SerializeCodecs.encodeString(this.charset, out);

        // 属性保存
        SerializeCodecs.encodeMap(this.attr, out);
    }

    /**
     * シリアライズ前処理（サブクラスで必要に応じて実装）
     */
    protected void storePrepare() {
    }

    /**
     * デシリアライズ後処理（サブクラスで必要に応じて実装）
     */
    protected void loadComplete() {
    }

    @Override
    protected void innerClose() {
        // A second close finds attr null and returns. After close, the attribute methods
        // dereference the null map and cannot be used.
        if (this.attr == null) {
            return;
        }

        ObjectFinalizer.finalizeMap(this.attr);
        this.attr = null;
    }

    protected final void merge(MessageFoundation other) {
        // Copies every pair from other through setAttribute, so a null value removes the key here
        // and each replaced value is finalized. Wrapped values are stored as the same wrapper
        // object.
        ArrayMap<String, Object> target = other.attr;
        for (int i = 0, length = target.size(); i < length; i++) {
            this.setAttribute(target.getKeyByIndex(i), target.getValueByIndex(i));
        }
    }

    /**
     * オブジェクトにラッパーを適用する
     * 
     * @param obj
     *            check オブジェクト
     * @return ラップ済みオブジェクト
     */
    private static final Object filterAttribute(Object obj) {
        // String and Number are checked first, so a value that is both a Number and Closeable
        // stays unwrapped.
        if ((obj instanceof String) || (obj instanceof Number)) {
            return obj;
        }
        if ((obj instanceof Closeable) || (obj instanceof Destroyable)) {
            return new ObjectDelegator(obj);
        }
        return obj;
    }

    /**
     * 属性値設定.
     * 
     * @param key
     *            属性名
     * @param value
     *            属性値
     */
    protected final void setAttribute(String key, Object value) {
        this.setAttribute(key, value, false);
    }

    /**
     * 属性設定
     * 
     * @param key
     *            属性名
     * @param value
     *            属性値
     * @param copy
     *            ラッパー適用有無
     */
    protected final void setAttribute(String key, Object value, boolean copy) {

        Object old = null;
        try {
            // A null value removes the key; otherwise the value is stored, and it is wrapped when
            // copy is true. Whatever value was displaced is handed to ObjectFinalizer in finally,
            // so the caller must not keep using a value it has replaced.
            old = value == null ? this.attr.remove(key) : this.attr.put(key, copy ? filterAttribute(value) : value);

        } catch (Throwable thw) {
            CommonLogGW.error(ResourceContext.getBundledMessage("attr.value.copy.error", String.valueOf(value)), thw);
            // If wrapping or storing throws, the error is logged and the raw value is stored
            // instead.
            old = this.attr.put(key, value);
        } finally {
            ObjectFinalizer._finalize(old);
        }
    }

    /**
     * 指定キー属性を削除、Map 内の登録から削除され、値オブジェクトが返される
     * 
     * @param key
     *            属性名
     * 
     * @return 属性値
     */
    protected final Object removeAttribute(String key) {
        // Unlike setAttribute with null, the removed value is returned rather than finalized, so
        // the caller takes it over. It is returned as stored, possibly still wrapped in
        // ObjectDelegator.
        return this.attr.removeByKey(key);
    }

    /**
     * 属性値取得
     * 
     * @param key
     *            属性名
     * 
     * @return 属性値
     */
    protected final Object getAttribute(String key) {
        Object obj = this.attr.getValue(key);

        // Values wrapped by filterAttribute are unwrapped, so callers see the original object.
        return (obj instanceof ObjectDelegator) ? ((ObjectDelegator) obj).getObj() : obj;
    }

    /**
     * 属性値取得（String 版）
     * 
     * @param property
     *            属性名
     * 
     * @return 取得した文字列
     */
    protected final String getStringAttribute(String property) {
        return StringUtils.trim(this.getAttribute(property));
    }

    protected final boolean getBooleanAttribute(String property) {
        Object value = this.getAttribute(property);

        // Null reads as false. Other non-Boolean values go through Boolean.parseBoolean, so TRUE
        // gives true while yes or 1 give false.
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else {
            return Boolean.parseBoolean(value.toString());
        }
    }

    /** 属性の説明文字列を出力する */
    protected final void appendAttrDescription(StringBuffer buffer, int level) throws IOException {
        Descripter.generateDescription(buffer, level, this.attr);
    }
}
