/*
 * Describes one kernel service as a keyed attribute model, with child services, method references
 * and attribute references held as lists under their keys. addChildService sets the child's parent
 * back-reference and appends the child to the KEY_CHILD_SERVICE list. Java serialization does not
 * keep that back-reference because the field is transient, so syncSerializeInfo re-links the
 * direct children from the list. getDefaultAttribute supplies a fresh empty list for each of the
 * three list keys and a blank note, and passes every other key to the base model.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.AttrBaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * kernel サービス記述オブジェクト
 */
public final class KernelServiceReference extends AttrBaseModel {

    private static final long serialVersionUID = 132586955863073762L;

    // 要素キー名
    /** サービス URN */
    public static final String KEY_SERVICE_URN = "KEY_SERVICE_URN";
    /** サービス名 */
    public static final String KEY_SERVICE_NAME = "KEY_SERVICE_NAME";
    /** サービス説明 */
    public static final String KEY_SERVICE_DESC = "KEY_SERVICE_DESC";
    /** サービスキーワード */
    public static final String KEY_SERVICE_KEYWORD = "KEY_SERVICE_KEYWORD";
    /** サービス特記事項 */
    public static final String KEY_SERVICE_NOTE = "KEY_SERVICE_NOTE";
    /** サービス実装用クラス名 */
    public static final String KEY_SERVICE_CLASS_NAME = "KEY_SERVICE_CLASS_NAME";
    /** サービスインスタンス */
    public static final String KEY_SERVICE_INSTANCE = "KEY_SERVICE_INSTANCE";
    /** サービス自動起動可否 */
    public static final String KEY_SERVICE_AUTOSTART = "KEY_SERVICE_AUTOSTART";
    /** サービス起動状態 */
    public static final String KEY_SERVICE_STATUS = "KEY_SERVICE_STATUS";
    /** サービス起動状態名 */
    public static final String KEY_SERVICE_STATUS_NAME = "KEY_SERVICE_STATUS_NAME";
    /** root サービス判定 */
    public static final String KEY_SERVICE_ROOT = "KEY_SERVICE_ROOT";
    /** method 参照 */
    public static final String KEY_METHOD_REFS = "KEY_METHOD_REFS";
    /** attribute 参照 */
    public static final String KEY_ATTRIBUTE_REFS = "KEY_ATTRIBUTE_REFS";
    /** 子サービス */
    public static final String KEY_CHILD_SERVICE = "KEY_CHILD_SERVICE";



    /** 親サービス参照 */
    private transient KernelServiceReference parent = null;

    /**
     * 親サービス参照取得
     * 
     * @return 親サービス参照
     */
    public KernelServiceReference getParent() {
        // Null for a service that was never added as a child.
        // KernelServiceReferenceBroker.getElements uses a null parent to treat the service as a
        // top-level item.
        return this.parent;
    }

    /**
     * 親サービス参照設定
     * 
     * @param parent
     *            親サービス参照
     */
    private void setParent(KernelServiceReference parent) {
        this.parent = parent;
    }

    /**
     * 各種属性のデフォルト値取得
     */
    @Override
    public Object getDefaultAttribute(String key) {

        // Each call builds a new list, so two defaults never share one instance.
        if (KEY_METHOD_REFS.equals(key)) {
            return new ArrayList<KernelServiceMethodReference>();
        } else if (KEY_ATTRIBUTE_REFS.equals(key)) {
            return new ArrayList<KernelServiceAttributeReference>();
        } else if (KEY_CHILD_SERVICE.equals(key)) {
            return new ArrayList<KernelServiceReference>();
        } else if (KEY_SERVICE_NOTE.equals(key)) {
            return Constant.BLANK_STRING;
        } else {
            return super.getDefaultAttribute(key);
        }
    }

    /**
     * インスタンスデータ同期処理
     */
    @SuppressWarnings("unchecked")
    protected void syncSerializeInfo() {
        // Only direct children are re-linked; this loop does not descend into grandchildren.
        List<KernelServiceReference> child = this.getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE,
                List.class);

        for (KernelServiceReference ref : child) {
            ref.setParent(this);
        }
    }

    /**
     * 子サービス追加
     * 
     * @param child
     *            子サービス参照
     */
    @SuppressWarnings("unchecked")
    public final void addChildService(KernelServiceReference child) {
        // The back-reference is set first and the child is then appended. No duplicate check is
        // made, so adding the same child twice lists it twice.
        child.setParent(this);
        this.getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class).add(child);
    }

    /**
     * 他のインスタンスから情報をマージする
     * 
     * @param other
     *            マージ元インスタンス
     */
    public final void merge(KernelServiceReference other) {
        // The copying is done entirely by the base model's loadFromOther; the parent link is not
        // touched here.
        this.loadFromOther(other);
    }

}
