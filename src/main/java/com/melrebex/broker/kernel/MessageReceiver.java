/*
 * Common base of brokers and listeners. Each receiver names the event classes it takes and a
 * priority number, and comparator orders receivers by ascending priority, so 1 comes before 2.
 */
package com.melrebex.broker.kernel;

import java.util.Comparator;

/**
 * イベント受信者設定インターフェース
 */
@Deprecated
public interface MessageReceiver<T extends MessageFoundation> {

    /**
     * イベントレシーバエントリ比較処理<br>
     * <br>
     * 送信優先度の比較処理行う。<br>
     * 優先順位 1 > 2 > 3 ....
     * 
     */
    public static Comparator<MessageReceiver> comparator = new Comparator<MessageReceiver>() {
        public final int compare(MessageReceiver o1, MessageReceiver o2) {
            return o1.priority() - o2.priority();
        }

    };

    /**
     * レシーバ対象イベントクラスを配列で取得
     * 
     * @return イベントクラス
     */
    public Class<T>[] getType();

    /**
     * レシーバ優先順位取得
     * 
     * @return 優先順位番号
     */
    public int priority();

}
