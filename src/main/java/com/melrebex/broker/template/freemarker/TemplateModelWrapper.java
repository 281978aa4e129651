/*
 * Converts Java objects into FreeMarker models for templates by choosing a codec for each class.
 * Codecs register against the types they list: final classes go into mapClass for exact lookup,
 * and other types go into mapInterface for an assignability scan whose hit is then cached in
 * mapClass. Registration and removal broadcast a TemplateModelCodecEvent when the broker accepts
 * it. Objects with no codec become a scalar of their string form.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.template.freemarker.codec.TemplateModelAttributeCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelBooleanCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelCollectionCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelExceptionCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelHashCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelNumberCodec;
import com.melrebex.broker.template.freemarker.codec.TemplateModelSelectorCodec;
import com.melrebex.broker.util.ArrayMap;

import freemarker.template.ObjectWrapperAdapter;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

import java.lang.reflect.Modifier;

public final class TemplateModelWrapper extends ObjectWrapperAdapter {
	private static TemplateModelWrapper wrapper = null;

	/**
	 * Lazily builds the shared wrapper and registers the seven standard codecs on first use.
	 */
	public static final TemplateModelWrapper getWrapper() {
		if (wrapper == null) {
			wrapper = new TemplateModelWrapper();

			wrapper.regist(new TemplateModelHashCodec());
			wrapper.regist(new TemplateModelCollectionCodec());
			wrapper.regist(new TemplateModelSelectorCodec());
			wrapper.regist(new TemplateModelBooleanCodec());
			wrapper.regist(new TemplateModelNumberCodec());
			wrapper.regist(new TemplateModelAttributeCodec());
			wrapper.regist(new TemplateModelExceptionCodec());
		}
		return wrapper;
	}

	/**
	 * Static shortcut that wraps through the shared instance, creating it if needed.
	 */
	public static final TemplateModel convert(Object obj) {
		return getWrapper().wrap(obj);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private final ArrayMap<Class<?>, TemplateModelCodecSupport> mapClass = new ArrayMap<Class<?>, TemplateModelCodecSupport>();
	/**
	 * Holds non-final classes and interfaces; lookups scan it by index and take the first type
	 * that the object's class is assignable to.
	 */
	private final ArrayMap<Class<?>, TemplateModelCodecSupport> mapInterface = new ArrayMap<Class<?>, TemplateModelCodecSupport>();

	private TemplateModelWrapper() {
	}

	public final TemplateModel wrap(final Object obj) {
		if (obj == null)
			return null;

		// An object that is already a TemplateModel passes through unchanged, so wrapping twice
		// gives the same model.
		if (obj instanceof TemplateModel) {
			return (TemplateModel) obj;
		}

		final Class<?> clazz = obj.getClass();
		final TemplateModelCodecSupport codec = this.lookupInterfaceCodec(clazz);

		// Example: an object whose class matches no registered type, final or not, becomes a
		// SimpleScalar of its toString text.
		return codec == null ? new SimpleScalar(String.valueOf(obj)) : codec
				.decode(obj);
	}

	/**
	 * Removes every entry mapped to this codec from both maps, searching again after each removal
	 * instead of reusing the old index. Classes cached in mapClass by lookup are removed too,
	 * because their value is the same codec.
	 */
	public final synchronized void remove(TemplateModelCodecSupport codec) {
		int index = this.mapInterface.getValueIndex(codec);

		while (index >= 0) {
			final Class clazz = this.mapInterface.getKeyByIndex(index);
			this.eventRemove(codec, clazz);

			this.mapInterface.removeByIndex(index);

			index = this.mapInterface.getValueIndex(codec);
		}

		index = this.mapClass.getValueIndex(codec);

		while (index >= 0) {
			final Class clazz = this.mapClass.getKeyByIndex(index);
			this.eventRemove(codec, clazz);

			this.mapClass.removeByIndex(index);

			index = this.mapClass.getValueIndex(codec);
		}
	}

	private final void eventRemove(final TemplateModelCodecSupport codec,
			final Class clazz) {
		if (BroadcastEventBroker.getInstance().isAcceptable(
				TemplateModelCodecEvent.class)) {
			TemplateModelCodecEvent event = new TemplateModelCodecEvent( TemplateModelCodecEvent.CODEC_REMOVE_EVENT );

			event.setAttribute( TemplateModelCodecEvent.CODEC_SUPPORT,
					codec);
			event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);

			BroadcastEventBroker.getInstance().broadcast(event);
		}
	}

	public final synchronized void regist(
			final TemplateModelCodecSupport codec) {
		final Class[] array = codec.getTypeArray();

		for ( int i = 0 , length = array.length; i < length; i++) {
			final Class clazz = array[i];
			final int mod = clazz.getModifiers();
			TemplateModelCodecSupport support = null;
			// Modifier.isFinal is false for interfaces and abstract classes, so those are always
			// matched by assignability.
			if (Modifier.isFinal(mod)) {
				support = this.mapClass.put(clazz, codec);
			} else {
				support = this.mapInterface.put(clazz, codec);
			}

			// A non-null result from put is treated as the codec being replaced and reported as a
			// change event; otherwise a register event is sent.
			if (TemplateModelCodecEvent.isAvailable()) {
				if (support == null) {
					TemplateModelCodecEvent event = new TemplateModelCodecEvent(
							TemplateModelCodecEvent.CODEC_REGIST_EVENT);

					event.setAttribute(TemplateModelCodecEvent.CODEC_SUPPORT,
							codec);
					event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);
					BroadcastEventBroker.getInstance().broadcast(event);
				} else {
					TemplateModelCodecEvent event = new TemplateModelCodecEvent(
							TemplateModelCodecEvent.CODEC_CHANGE_EVENT);
					event.setAttribute(TemplateModelCodecEvent.CODEC_CHANGE_BEFORE_CODEC,
									support);
					event.setAttribute(TemplateModelCodecEvent.CODEC_CHANGE_CHANGE_CODEC,
									codec);
					event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);

					BroadcastEventBroker.getInstance().broadcast(event);
				}
			}
		}
	}

	/**
	 * Synchronized because a successful scan writes its result into mapClass. Once cached, a class
	 * keeps that codec until remove takes it out, even if a codec for a closer type is registered
	 * later.
	 */
	private final synchronized TemplateModelCodecSupport lookupInterfaceCodec(final Class clazz) {
		TemplateModelCodecSupport codec = this.mapClass.get(clazz);
		if (codec != null)
			return codec;

		final ArrayMap<Class<?>, TemplateModelCodecSupport> map = this.mapInterface;

		final int length = map.size();

		for (int i = 0; i < length; i++) {
			final Class inf = map.getKeyByIndex(i);

			if (inf.isAssignableFrom(clazz)) {
				codec = map.getValueByIndex(i);
				this.mapClass.put(clazz, codec);
				return codec;
			}
		}
		return null;
	}
}
