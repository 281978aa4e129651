/*
 * Keeps a model's attributes in an ArrayMap whose listener checks the active flag on every get,
 * put and remove, and turns changes into fireModelChanged events. Those events go to the class's
 * ModelInfoEntry and to registered listeners. Writes pass through updateAttribute, where
 * infoEntry.checkUpdate converts the value before it is stored or merged. Reads fill in missing
 * values from getDefaultAttribute and cache them. The same map backs binary serialization, syncing
 * from another model or map, and the typed, list and map helper accessors. The active, dummy and
 * sync flags decide which checks run and which notifications are sent.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.AttributeInstanceEventDelegator;
import com.melrebex.broker.util.AttributeInstanceEventListener;
import com.melrebex.broker.util.ListUtilities;
import com.melrebex.broker.util.TypeConvertUtil;
import com.melrebex.broker.util.UniqueKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

/**
 * 模型基本实现
 *
 */
public abstract class Model extends ModelFoundationImpl implements AttributeModel {

    /* 模型应携带的信息 */
    protected final ModelInfoEntry infoEntry;

    /**
     * 注册XML解码器
     */
    public static final void load(Attributes attrs) {
        XMLDigestCodecFactory.getFactory().registXMLDecoder(AttributeModelXMLCodec.getCodec());
    }

    /**
     * Per-instance keys that setAttribute refuses to change; loadAttribute, deserialize and the
     * sync methods write through other paths and never consult this list.
     */
    protected final List<String> fixedAttributes = new ArrayList<String>(); // 根据技术设定对部分属性种类给予固定

    // dummy模型 ----------------------------------------------------------------------------/
    private boolean dummyModel = false; // 为true时跳过检查、验证及信息条目的变更通知


    @Override
    public final boolean isDummyModel() {
        return dummyModel;
    }


    @Override
    public final void setDummyModel(boolean dummyModel) {
        // Besides skipping inspect and syncAttributeRelation, a dummy model suppresses
        // infoEntry.valueChanged in fireModelChanged and makes validateModel return early;
        // registered event listeners are still notified.
        this.dummyModel = dummyModel;
    }


    // state-active实现  ----------------------------------------------------------------------------------/
    private final void checkActive() {
        // Every read or write through valueMap's listener passes here, so an access on a
        // deactivated model is reported via ExceptionGW; if filterMessage returns, the access goes
        // on.
        if (activate) {
            return;
        }
        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("unable.to.handle.deactivate.model"));
    }

    // 模型属性实现 ----------------------------------------------------------------------------------------/
    /*
      Map专用 ---------------------------
       String:属性索引名   ->  Object:属性值
     */
    private final ArrayMap<String, Object> valueMap;


    protected Model() {
        // Java runs the activate = false field initializer before this body, so without this line
        // any map access during modelCreate below would hit checkActive's report.
        activate = true; // 完成初始化前为active状态
        valueMap = new ArrayMap<String, Object>();
        // The listener intercepts the public Map calls on valueMap; the underscore methods it
        // calls do the actual storage.
        valueMap.setListener(new ArrayMap.Listener<String, Object>() {

            @Override
            protected final Object get(final ArrayMap<String, Object> map, final Object key) {
                checkActive();
                return map._get(key);
            }


            @Override
            protected final Object put(final ArrayMap<String, Object> map, final String key, final Object value) {
                checkActive();
                Object old = null;
                // A null value removes the key, so the map never holds null; getAttribute then
                // treats the key as absent and regenerates its default.
                if (value == null) {
                    old = map._remove(key);
                } else {
                    old = map._put(key, value);
                }

                // No event when nothing changed: both null, or the new value equals the old one,
                // e.g. putting "a" over "a".
                if ((value == null && old == null)
                        || (value != null && old != null && value.equals(old))) {
                    return old;
                }

                // 重新根据属性变更状态发送属性变更通知
                if (!Model.this.isSynch()) {
                    // Type 1 carries the new value as targetValue and the previous one as
                    // addValue; a put of null that removed an entry is reported here as type 1,
                    // not 2.
                    Model.this.fireModelChanged(key, 1, value, null, old, null);
                }// end if

                return old;
            }


            @Override
            protected final Object remove(final ArrayMap<String, Object> map, final Object key) {
                checkActive();
                final Object old = map._remove(key);
                // 传送移除通知
                Model.this.fireModelChanged(key.toString(), 2, null, null, old, null);

                return old;
            }

        });

        // The info entry is looked up by the concrete class; modelCreate runs while the model is
        // still active and after valueMap and its listener exist.
        infoEntry = ModelContext.getContext().getInstance(this.getClass());
        infoEntry.modelCreate(this);
    }


    @Override
    public final ModelInfoEntry getInfoEntry() {
        return infoEntry;
    }


    @Override
    public String getTargetClassName() {
        // The name is never unset: when the attribute is absent, getDefaultAttribute supplies this
        // class's name and getAttribute stores it.
        final String name = getReflectTarget();
        try {
            // Only interfaces are mapped through a ModelHandler; a concrete class, an interface
            // without a handler, or any failure while loading or mapping all fall back to the raw
            // name.
            final Class clazz = this.getClass().getClassLoader().loadClass(name);
            if (!clazz.isInterface()) {
                return name;
            }
            final ModelHandler handler = ModelInfoEntry.lookupModelHandler(clazz);
            if (handler == null) {
                return name;
            }
            return handler.getTargetClassName(name);
        } catch (Throwable e) {
        }

        return name;
    }


    @Override
    public final void setReflectTarget(final Class clazz) {
        setReflectTarget(clazz.getName());
    }


    @Override
    public final void setReflectTarget(final String className) {
        // Goes through setAttribute, so it is rejected if reflect-target was registered as fixed
        // and is subject to infoEntry.checkUpdate.
        setAttribute("reflect-target", className);
    }


    @Override
    public final String getReflectTarget() {
        return getStringAttribute("reflect-target");
    }

    /**
     * Created on first registration; fireModelChanged skips listener dispatch while it is still
     * null.
     */
    private AttributeInstanceEventDelegator listenerList = null;


    @Override
    public final synchronized void registEventListener(final AttributeInstanceEventListener listener) {
        if (listenerList == null) {
            listenerList = new AttributeInstanceEventDelegator(this);
        } // end if

        listenerList.registEventListener(listener);
    }


    @Override
    public final synchronized void removeEventListener(final AttributeInstanceEventListener listener) {
        if (listenerList == null) {
            return;
        }
        listenerList.removeEventListener(listener);
    }


    @Override
    public final String getId() {
        // The first call on a model without an id generates "model-" plus a UniqueKey and caches
        // it, so later calls return the same id.
        return getStringAttribute("model-id");
    }


    @Override
    public final void setId(final String id) {
        setAttribute("model-id", id);
    }

    // ------------------------------------------------------------------------------------------------------------/
    //  シリアライズ実装
    // ------------------------------------------------------------------------------------------------------------/
    private static final StreamSerializer serializer = StreamSerializer.getSerializer();


    @Override
    public final void deserialize(final InputStream in) throws IOException {
        // Initialization runs before any attribute is loaded; validation runs only after every
        // entry has been decoded, and is skipped when decoding fails.
        DigestUtil.executeInitializeMethods(this);

        // 設定部分のMap読み込み
        final int size = SerializeCodecs.decodeInteger(in);
        try {
            for (int i = 0; i < size; i++) {
                final Object key = serializer.decode(in);
                final Object value = serializer.decode(in);
                // 対応フィールド属性がある場合は、データ変換を実施
                if (infoEntry.isSerializeKey(key.toString())) {
                    loadAttribute(key.toString(), value);
                }
            }
        } catch (final Throwable thw) {
            // Any decode or conversion error ends the method here; entries read before the failure
            // stay loaded.
            ExceptionGW.filterThrowable("map decode fail", thw);
            return;
        }

        DigestUtil.executeValidationMethods(this);
    }


    @Override
    public final void serialize(final OutputStream out) throws IOException {
        final ArrayMap<String, Object> map = valueMap;
        // Two passes over the same index range: the first counts serializable keys so the count
        // can be written before the entries.
        final int size = map.size();
        int count = 0;
        Object key;
        for (int i = 0; i < size; i++) {
            key = map.getKeyByIndex(i);
            // シリアライズ対象キーのみ数える
            if (infoEntry.isSerializeKey(key.toString())) {
                count++;
            }
        }

        SerializeCodecs.encodeInteger(count, out);
        Object value;
        for (int i = 0; i < size; i++) {
            key = map.getKeyByIndex(i);
            value = map.getValueByIndex(i);
            // シリアライズ対象キーのみ出力
            if (infoEntry.isSerializeKey(key.toString())) {
                // Java型（key,value共に自身）の場合は、無限ウルーブ回避に進入を拒否する
                if (map.equals(key)) {
                    serializer.encode(out, "<key itself>");
                } else {
                    serializer.encode(out, key);
                }

                // Java型（key,value共に自身）の場合は、無限ウルーブ回避に進入を拒否する
                if (map.equals(value)) {
                    serializer.encode(out, "<skip entry>");
                } else {
                    serializer.encode(out, value);
                }
                count--;
            }
        }

        // Each written entry takes one off the announced count; anything left above zero means
        // fewer entries were written than the header claims.
        if (count > 0) {
            throw new RuntimeException("encode result count different!!");
        }
    }

    // -------------------------------------------------------------------------------------------------------------/
    //  AttributeModel 実装
    // -------------------------------------------------------------------------------------------------------------/

    /* ------------------------------------------
     * sync 系
     * ------------------------------------------*/
    @Override
    public final void syncFromModel(final AttributeModel model) {
        // Copies by this model's declared attributes, looking each up in the other model's value
        // map; attributes the other model lacks arrive as null, which removes them here.
        final Map<String, Object> map = model.getValueMap();

        _syncFromMap(map, false);
    }


    @Override
    public final void syncFromMap(final Map<String, Object> map) {
        // Unlike syncFromModel, null or missing entries leave the current value untouched: a map
        // with only a = 1, applied to a model with a = 5 and b = 7, gives a = 1 and b = 7.
        _syncFromMap(map, true);
    }


    private final void _syncFromMap(final Map<String, Object> map, final boolean flag) {
        final ModelAttrEntry[] attrs = infoEntry.getAttrs();
        for (final ModelAttrEntry attr : attrs) {
            final Object value = map.get(attr.getFieldValue());
            if (!flag || value != null) {
                // Writes go straight to valueMap, bypassing checkUpdate and the fixed-attribute
                // check; the displaced value is handed to ObjectFinalizer._finalize.
                ObjectFinalizer._finalize(valueMap.put(attr.getFieldValue(), value));
            }
        }

        syncAttributeRelation(); // 属性間の関連を同期する
    }


    @Override
    public final Class[] getInterfaces() {
        return infoEntry.getInterfaces();
    }


    @Override
    public final Map<String, Object> getValueMap() {
        // The live map itself: writes through it still pass the listener's active check and events
        // but skip checkUpdate and the fixed-attribute check.
        return valueMap;
    }


    @Override
    public final void setAttribute(final String key, final Object value) {
        // isFixedAttribute also reports keys the info entry doesn't declare, so setting an
        // undeclared key reports an error before the update is attempted.
        if (isFixedAttribute(key)) {
            ExceptionGW.filterMessage(131071,
                    ResourceContext.getBundledMessage("fixed.attribute.cannot.be.update", key));
            // If filterMessage returns, the fixed value is left unchanged.
            return;
        }

        updateAttribute(key, value, false);
    }


    @Override
    public final void loadAttribute(final String key, final Object value) {
        // Merges into existing containers instead of replacing them and skips the fixed-attribute
        // check; deserialize uses this path.
        updateAttribute(key, value, true);
    }


    private final void mergeTarget(final String key, final Object old, final Object value) {
        // The old container is emptied first even when value is null, so loading null into a list
        // attribute leaves an empty list rather than removing it.
        if (old instanceof Collection) {
            ((Collection) old).clear();
        } else if (old instanceof Map) {
            ((Map) old).clear();
        } // end if, else if

        if (value == null) {
            return;
        } // end if

        // Matching container types are filled in place, keeping the stored instance so references
        // held elsewhere see the new contents; old [a, b] merged with [c] stays the same list, now
        // holding [c]. The list and map cases bypass valueMap.put and fire no type-1 event;
        // mismatched types are replaced outright.
        if (old == null) {
            ObjectFinalizer._finalize(valueMap.put(key, value));
        } else if (old instanceof Collection && value instanceof Collection) {
            ((Collection) old).addAll(((Collection) value));
        } else if (old instanceof Map && value instanceof Map) {
            ((Map) old).putAll(((Map) value));
        } else if (old instanceof AttributeModel && value instanceof AttributeModel) {
            ((AttributeModel) old).syncFromModel((AttributeModel) value);
        } else {
            ObjectFinalizer._finalize(valueMap.put(key, value));
        } // end if, else
    }


    @Override
    public void inspect() {
        if (dummyModel) {
            return;
        }

        infoEntry.modelInspect(this);
    }


    @Override
    public void syncAttributeRelation() {
        // dummyモデルは対象外
        if (dummyModel) {
            return;
        }

        infoEntry.syncAttributeRelation(this);
    }


    @Override
    public void destroy() {
        // activate is forced true so that valueMap access during modelDestroy and the clear passes
        // checkActive even on a deactivated model; the previous state is restored before
        // super.destroy.
        boolean tmp = activate;
        activate = true;
        infoEntry.modelDestroy(this);
        valueMap.clear();
        activate = tmp;
        super.destroy();
    }

    // state-active実装  ----------------------------------------------------------------------------------/
    /* 現在actriveか否か */
    private boolean activate = false;


    @Override
    public final boolean isActivate() {
        return activate;
    }


    @Override
    public final synchronized void activate() {
        if (activate) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("already.activate.state", this.toString()));
            return;
        }

        // The flag is set before infoEntry.activate so the hook can already use attributes;
        // deactivate likewise calls its hook before clearing the flag.
        activate = true;
        infoEntry.activate(this);
    }


    @Override
    public final synchronized void deactivate() {
        if (!activate) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("already.deactivate.state", this.toString()));
            return;
        }

        infoEntry.deactivate(this);
        activate = false;
    }


    private final synchronized void updateAttribute(final String key, final Object value, final boolean merge) {
        // What gets stored is checkUpdate's result, which may be a converted value rather than the
        // caller's object.
        final Object convert = infoEntry.checkUpdate(this, key, value);
        if (merge) {
            final Object old = valueMap.get(key);
            mergeTarget(key, old, convert);
        } else {
            // A plain put: a null result removes the key, and an equal value produces no event.
            valueMap.put(key, convert);
        }
    }


    @Override
    public final void fireModelChanged(final String key) {
        // Type 0 re-announces the current stored value; it reads valueMap directly, so an absent
        // key gives null and no default is generated.
        fireModelChanged(key, 0, valueMap.get(key), null, null, null);
    }


    @Override
    public final void fireModelChanged(final String key, final int type, final Object targetValue, final Object targetOption,
            final Object addValue, final Object addOption) {

        // Types sent in this file are 1 put, 2 remove, 10 and 11 map entry set and remove, 20 list
        // add or set, 21 list remove and 22 list move; listed types pass, and unlisted ones are
        // dropped without notice.
        switch (type) {
            case 0:
            case 10:
            case 11:
            case 20:
            case 21:
            case 22:
            case 31:
            case 2:
                break;
            case 1:
                // 値が変わらない場合は通知しない
                if (!(targetValue != null && addValue != null && targetValue.equals(addValue))) {
                    break;
                }
            default:
                return;
        }

        // Dummy models skip the info entry but still notify registered listeners.
        if (!isDummyModel()) {
            infoEntry.valueChanged(this, key, type, targetValue, targetOption, addValue, addOption);
        }

        if (listenerList != null) {
            listenerList.valueChanged(key, type, targetValue, targetOption, addValue, addOption);
        }
    }

    // ------------------------------------------- ------------------------------------------------------------/
    //  getter, setter系
    // ------------------------------------------- ------------------------------------------------------------/
    private transient Map<String, Object> exportMap = null;


    @Override
    public final Map<String, Object> getExportMap() {
        // Created lazily and cached as a read-only view of valueMap, so it reflects later changes
        // and its reads still pass the listener's active check.
        if (exportMap == null) {
            exportMap = Collections.unmodifiableMap((Map<String, Object>) valueMap);
        }
        return exportMap;
    }


    @Override
    public Object getAttribute(final String property, final Object defaultValue) {
        final Object object = getAttribute(property);
        // The caller's default applies only when getDefaultAttribute has none too, since
        // getAttribute(property) fills and caches that default first.
        return object == null ? defaultValue : object;
    }


    @Override
    public final Object getAttribute(final String property) {
        return getAttribute(property, false);
    }


    /*
     * 設定部分がない場合は自動的にDefault値を生成します。
     */
    @Override
    public final Object getAttribute(final String property, final boolean check) {
        // A found default is stored, firing a type-1 event unless syncing, so each default is
        // generated once; model-id, for example, is created on first read and then kept.
        Object value = valueMap.get(property); // キャッシュをチェック
        if (value == null) {
            value = getDefaultAttribute(property);
            if (value != null) {
                ObjectFinalizer._finalize(valueMap.put(property, value));
            } else if (check) {
                getDefaultAttribute(property);
                ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("attribute.missing", property));
            }
        }

        return value;
    }

    /*
     * MAP
     */


    @Override
    public Object getMapAttributeEntry(final String attr, final Object key) {
        // With nullCheck true, a missing attribute or a value that isn't a Map is reported by
        // getMapAttribute.
        return getMapAttribute(attr, true).get(key);
    }


    @Override
    public boolean containMapAttributeEntry(final String attr, final Object key) {
        return getMapAttribute(attr, true).containsKey(key);
    }


    @Override
    public final Object setMapAttributeEntry(final String attr, final Object key, final Object value) {
        Object old = null;
        try {
            old = getMapAttribute(attr, true).put(key, value);
            return old;
        } finally {
            // Sent from finally, so it fires even when put throws; type 10 carries the new value
            // and the old value, each with the entry key as its option.
            fireModelChanged(attr, 10, value, key, old, key);
        }
    }


    @Override
    public Object removeMapAttributeEntry(final String attr, final Object key) {
        Object old = null;
        try {
            old = getMapAttribute(attr, true).remove(key);
            return old;
        } finally {
            // Type 11 carries no new value, only the removed one with its key.
            fireModelChanged(attr, 11, null, key, old, key);
        }
    }

    /*
     * LIST
     */


    @Override
    public final List getListAttribute(final String property, final boolean nullCheck) {
        // A value that is present but not a List is reported and treated as null.
        final Object value = getAttribute(property, nullCheck);
        if (value == null) {
            return null;
        } // end if

        if (value instanceof List) {
            return (List) value;
        } // end if

        ExceptionGW.filterMessage(131071,
                ResourceContext.getBundledMessage("invalid.list.instance", value.getClass().getName()));
        return null;
    }


    @Override
    public int addListAttribute(final String attr, final Object obj) {
        // Index -1 means append.
        return addListAttribute(attr, obj, -1);
    }


    @Override
    public final int addListAttribute(final String attr, final Object obj, final int index) {
        // Negative indices skip the range check, and an index equal to the size is allowed.
        final List list = getCheckedListAttribute(attr, index);

        try {// 追加
            if (index < 0) {
                if (list.add(obj)) {
                    // Returns the first position of obj, which is earlier than the appended slot
                    // when obj was already present: adding x to [x, y] returns 0, not 2.
                    return list.indexOf(obj);
                } else {
                    ExceptionGW.filterMessage(131071,
                            ResourceContext.getBundledMessage("list.attr.add.obj.fail", attr, obj.toString()));
                    return -1;
                }
            } else {
                list.add(index, obj);
                return index;
            } // end if
        } finally {
            // Fired in finally, even if the add failed; an append reports index -1.
            fireModelChanged(attr, 20, obj, index, null, null);
        }
    }


    @Override
    public final Object setListAttribute(final String attr, final Object obj, final int index) {
        checkListIndex(attr, index);

        Object old = null;
        try {
            final List list = getCheckedListAttribute(attr, index);
            // An index equal to the size appends instead of replacing, since
            // getCheckedListAttribute allows that index.
            old = (index < list.size()) ? list.set(index, obj) : list.add(obj);
            return old;
        } finally {
            fireModelChanged(attr, 20, obj, index, old, index);
        }
    }


    @Override
    public boolean containListAttribute(final String attr, final Object key) {
        return getCheckedListAttribute(attr, -1).contains(key);
    }


    @Override
    public final Object removeListAttribute(final String attr, final int index) {
        checkListIndex(attr, index);
        Object old = null;
        try {
            old = getCheckedListAttribute(attr, index).remove(index);
            return old;
        } finally {
            fireModelChanged(attr, 21, null, index, old, index);
        }
    }


    @Override
    public Object removeListAttribute(final String attr, final Object obj) {
        Object old = null;
        int index = 0;
        try {
            // Index 0 always passes the range check, so only the attribute lookup is validated
            // here.
            final List list = getCheckedListAttribute(attr, 0);
            index = list.indexOf(obj);
            old = (index < 0) ? null : list.remove(index);
            return old;
        } finally {
            // When obj isn't found, the event still fires, with index -1 and a null old value.
            fireModelChanged(attr, 21, obj, null, old, index);
        }
    }


    private final void checkListIndex(final String attr, final int index) {
        if (index < 0) {
            ExceptionGW.filterMessage(131071,
                    ResourceContext.getBundledMessage(
                    "cannot.set.negative.index", attr, String.valueOf(index)));
            return;
        } // end if
    }


    @Override
    public final int changeListIndex(final String attr, final Object obj, final int amount) {
        final List list = getCheckedListAttribute(attr, -1);
        final int from = list.indexOf(obj);
        if (from < 0) {
            throw new RuntimeException(
                    ResourceContext.getBundledMessage("cannot.find.target.child.object", this.toString(), obj.toString()));
        }

        int to = -1;

        // MIN_VALUE and MAX_VALUE mean jump to first and jump to last, which also keeps from +
        // amount from overflowing; other amounts are clamped. With 5 elements and from = 3, amount
        // 4 gives min(7, 4) = 4 and amount -5 gives max(-2, 0) = 0.
        switch (amount) {
            case Integer.MIN_VALUE:
                to = 0;
                break;
            case Integer.MAX_VALUE:
                to = list.size() - 1;
                break;
            default:
                to = (amount > 0) ? Math.min(from + amount, list.size() - 1) : Math.max(from + amount, 0);
                break;
        }

        ListUtilities.moveIndex(list, from, to);


        // Sent even when from equals to, e.g. when moving the first element further up.
        fireModelChanged(attr, 22, obj, from, obj, to);
        return to;
    }


    @Override
    public final List getCheckedListAttribute(final String attr, final int index) {
        final List list = getListAttribute(attr, true);

        // An index equal to the size passes, since it is a valid insertion point; negative indices
        // skip the check.
        if (index >= 0 && index > list.size()) {
            ExceptionGW.filterMessage(131071,
                    ResourceContext.getBundledMessage("list.attr.range.check.fail",
                    getClass().getName(), attr, String.valueOf(index), String.valueOf(list.size())));
            return null;
        } // end if

        return list;
    }

    // ------------------------------------------------------------------------------------------------------------/
    // 固定属性
    // ------------------------------------------------------------------------------------------------------------/
    @Override
    public synchronized void registFixedAttribute(final String key) {
        // Duplicates are ignored; undeclared keys are reported by isFixedAttribute and never
        // added.
        if (isFixedAttribute(key)) {
            return;
        } // end if

        fixedAttributes.add(key);
    }


    @Override
    public synchronized void removeFixedAttribute(final String key) {
        if (isFixedAttribute(key)) {
            fixedAttributes.remove(key);
        } // end if
    }


    @Override
    public synchronized boolean isFixedAttribute(final String key) {
        // Only keys the info entry declares can be fixed; for any other key this reports and
        // answers false, so setAttribute goes on with the update if the report returns.
        if (infoEntry.isAttributeKey(key)) {
            return fixedAttributes.contains(key);
        } else {
            ExceptionGW.filterMessage(131071,
                    ResourceContext.getBundledMessage("cannot.regist.undefine.attribute", key));
            return false;
        }
    }

    @Override
    public final Object getDefaultAttribute(final String key) {
        // The two built-in keys get defaults here before the info entry is consulted: a new
        // "model-" id from UniqueKey, or this class's name.
        if ("model-id".equals(key)) {
            return new StringBuilder("model-").append(UniqueKey.getInstance().generate()).toString();
        } else if ("reflect-target".equals(key)) {
            return this.getClass().getName();
        }

        final Object objSuper = infoEntry.getDefaultAttribute(this, key);
        if (objSuper != null) {
            return objSuper;
        } // end if

        return null;
    }

    /*
     * Attribute型の取得 ------------------------------------------------------------------------------------------------------------/
     */

    @Override
    public final String getStringAttribute(final String property) {
        final Object value = getAttribute(property);
        return (value == null) ? null : value.toString();
    }


    @Override
    public final Number getNumericAttribute(final String property) {
        final Object value = getAttribute(property);
        if (value == null) {
            return Constant.DEFAULT_NUMBER;
        } // end if

        if (value instanceof Number) {
            return (Number) value;
        } // end if

        // Strings are parsed as Long only, so "12" gives 12, while "1.5" logs a warning and gives
        // Constant.DEFAULT_NUMBER, the same as a missing value.
        try {
            return Long.parseLong(value.toString());
        } catch (Throwable thw) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("numeric.convert.error", value.toString()), thw);
        } // end try, catch (Throwable thw)

        return Constant.DEFAULT_NUMBER;
    }


    @Override
    public final Map getMapAttribute(final String property, final boolean nullCheck) {
        final Object value = getAttribute(property, nullCheck);
        if (value == null) {
            return null;

        } // end if

        if (value instanceof Map) {
            return (Map) value;
        } // end if

        ExceptionGW.filterMessage(131071,
                ResourceContext.getBundledMessage(
                "invalid.map.instance", value.getClass().getName()));
        return null;
    }


    @Override
    public final boolean getBooleanAttribute(final String property) {
        final Object value = getAttribute(property);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value);
        } // end if

        // Non-Boolean values are parsed from their text: "TRUE" and "true" give true, and anything
        // else, such as "yes" or "1", gives false.
        return Boolean.parseBoolean(value.toString());
    }

    /**
     * 自動タイプ付き変換処理
     */
    @Override
    public final <T> T getTypedAttribute(final String property, final Class<T> type) {
        final Object value = getAttribute(property);
        try {
            // Conversion is delegated to TypeConvertUtil with its third argument set to true; any
            // failure is reported and yields null.
            return TypeConvertUtil.convert(value,
                    type, true);
        } catch (Throwable thw) {
            ExceptionGW.filterMessage(131071,
                    ResourceContext.getBundledMessage("invalid.typed.attribute",
                    property, value.getClass().getName(), type.getName(), this.toString()));
            return null;
        }
    }

    /*
     * ValidationMethable -----------------------------------------------------------------------------------------------------//
     */

    @Override
    @ValidationMethod
    public final void validateModel() {
        // Dummy models skip validation; failures from the info entry are wrapped with this model's
        // description.
        if (isDummyModel()) {
            return;
        }
        try {
            infoEntry.modelValdate(this);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(131071,
                    ResourceContext.getBundledMessage("model.validation.error", this.toString()), thw);
        }
    }

    /*
     * その他 -----------------------------------------------------------------------------------------------------/
     */

    @Override
    public String toString() {
        return getDescription();
    }

    /* ------------------------------------------
     * sync管理系
     * ------------------------------------------*/
    private boolean sync = false;


    @Override
    public final void startSync() {
        // While on, attribute puts through valueMap fire no type-1 event; removals and the
        // explicit list and map events still fire.
        sync = true;
    }


    @Override
    public final void endSync() {
        sync = false;
    }


    @Override
    public final boolean isSynch() {
        return sync;
    }

}
