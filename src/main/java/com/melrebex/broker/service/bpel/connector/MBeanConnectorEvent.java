package com.melrebex.broker.service.bpel.connector;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

/**
 * JMX 関連のカスタムイベントを定義するクラスです。
 */
public final class MBeanConnectorEvent extends BroadcastEvent {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -186044967503501211L;

	/**
	 * イベント種別: JMX コネクタインスタンス
	 */
	public static final int TYPE_JMX_CONNECTOR_INSTANCE = 1;

	/**
	 * イベント種別: JMX コネクタ情報不正
	 */
	public static final int TYPE_JMX_CONNECTOR_INVALID = 2;

	/**
	 * イベント種別: JMX 接続成功
	 */
	public static final int TYPE_JMX_CONNECTOR_CONNECT_SUCCESS = 3;

	/**
	 * イベント種別: JMX 切断
	 */
	public static final int TYPE_JMX_CONNECTOR_DISCONNECT = 4;

	/**
	 * イベント種別: JMX 接続エラー
	 */
	public static final int TYPE_JMX_CONNECTOR_CONNECT_ERROR = 5;

	/**
	 * イベント種別: JMX イベント通知開始
	 */
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_START = 6;

	/**
	 * イベント種別: JMX イベント通知開始済み
	 */
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_ALREADY_START = 7;

	/**
	 * イベント種別: JMX イベント通知停止
	 */
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_STOP = 8;

	/**
	 * イベント種別: JMX サービス再読み込み要求.
	 */
	public static final int TYPE_JMX_CONNECTOR_REQUEST_RELOAD_SERVICE = 9;

	/**
	 * イベント種別: JMX サービス状態変更通知要求.
	 */
	public static final int TYPE_JMX_CONNECTOR_NOTIFY_SERVICE_STATUS_CHANGED = 10;

	/**
	 * イベント種別定数マップです。
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(MBeanConnectorEvent.class, "TYPE_");

	/**
	 * 属性キー: コネクタインスタンス
	 */
	public static final String KEY_CONNECTOR_INSTANCE = "KEY_CONNECTOR_INSTANCE";

	/**
	 * 属性キー: 接続結果メッセージ
	 */
	public static final String KEY_CONNECT_RESULT_MESSAGSE = "KEY_CONNECT_RESULT_MESSAGSE";

	/**
	 * 属性キー: 接続エラー
	 */
	public static final String KEY_CONNECT_ERROR = "KEY_CONNECT_ERROR";

	/**
	 * このイベントを受け取るリスナの基底クラスです。
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<MBeanConnectorEvent> {

		/**
		 * コンストラクタ
		 */
		protected Listener() {
			// The no-argument form passes false as the flag to the base adapter.
			this(false);
		}

		/**
		 * コンストラクタ
		 * 
		 * @param auto 基底アダプタに渡すフラグ
		 */
		protected Listener(boolean auto) {
			super(MBeanConnectorEvent.class, auto);
		}
	}

	/**
	 * イベント配信可能状態フラグを返します。
	 * 
	 * @return イベント配信可能な場合 true
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(MBeanConnectorEvent.class);
	}

	/**
	 * イベントを発行します。
	 * 
	 * @param type イベント種別
	 */
	public static final void fire(int type) {
		// fire does not check isAvailable itself. Callers that want to skip building an event
		// check that flag first.
		MBeanConnectorEvent event = new MBeanConnectorEvent(type);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * JMX コネクタ情報付きイベントを発行します。
	 * 
	 * @param type 種別
	 * @param connector JMX コネクタ情報
	 * @param message 接続結果メッセージ
	 * @param thw 接続エラー
	 */
	public static final void fireJMXConnector(int type, MBeanConnector connector, String message, Throwable thw) {
		MBeanConnectorEvent event = new MBeanConnectorEvent(type);
		// All three attributes are set even when null, so a listener can read any key without
		// testing which kind of event it received.
		event.setAttribute(KEY_CONNECTOR_INSTANCE, connector);
		event.setAttribute(KEY_CONNECT_RESULT_MESSAGSE, message);
		event.setAttribute(KEY_CONNECT_ERROR, thw);

		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * コンストラクタです。
	 */
	public MBeanConnectorEvent() {
		// The public constructor leaves the type at the superclass default.
		super();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param type イベント種別
	 */
	private MBeanConnectorEvent(int type) {
		// This constructor is private, so typed events are only built by fire and
		// fireJMXConnector.
		super(type);
	}

	@Override
	public String getEventName() {
		// The name is looked up in CONSTANT_MAP, which is built from this class with the prefix
		// TYPE_. A new event type constant needs that prefix to get a name here.
		return CONSTANT_MAP.getConstantName(getType());
	}

}

// EOF
