/*
 * Keeps a process-wide, lazily built registry of column value extractors by name. It answers which
 * extractor applies to a data source, driver name or configured name, and which charset convertor
 * applies to a target. The first getContext call creates the instance and registers every
 * extractor read from default.xml next to this class. Registration marks the priority-sorted array
 * stale, and getExtractorArray rebuilds it under the same lock that guards the map.
 */
package com.melrebex.broker.util.jdbc.extractor;

import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.CharsetConvertor;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.jdbc.datasource.DataSourceInstance;

import java.util.Arrays;
import java.util.Comparator;

public final class ColumnValueExtractorContext {

	private static ColumnValueExtractorContext context = null;

	public static final synchronized ColumnValueExtractorContext getContext() {
		if(context == null) {
			context = new ColumnValueExtractorContext();
			for(ColumnValueExtractor ex : XMLSerializerDelegator.iterateFromClassStream(
					ColumnValueExtractorContext.class,
					"default.xml",
					ColumnValueExtractor.class)) {
				context.registColumnValueExtractor(ex);
			}
		}
		return context;
	}

	/**
	 * Set by the most recently registered extractor marked as default entry; null until one is
	 * registered.
	 */
	ColumnValueExtractor defaultExtractor = null;

	public ColumnValueExtractor getDefaultExtractor() {
		return defaultExtractor;
	}

	private final ArrayMap<String, ColumnValueExtractor> mapExtractors = new ArrayMap<String, ColumnValueExtractor>();

	private ColumnValueExtractor[] extractor = new ColumnValueExtractor[0];

	private boolean modify = false;

	// higher priority first
	private static final Comparator<ColumnValueExtractor> comparator = new Comparator<ColumnValueExtractor>() {

		// Example: priorities 10 and 5 compare as 5 - 10 = -5, so the 10 sorts first.
		@Override
		public int compare(ColumnValueExtractor o1, ColumnValueExtractor o2) {
			return o2.getPriority() - o1.getPriority();
		}

	};

	/**
	 * Returns the shared cached array itself, so callers must not change it; it is rebuilt only
	 * after a registration has set modify.
	 */
	public ColumnValueExtractor[] getExtractorArray() {
		synchronized(this.mapExtractors) {
			if(this.modify) {
				this.extractor = this.mapExtractors.getValueList().toArray(this.extractor);
				Arrays.sort(this.extractor, comparator);
				this.modify = false;
			}
		}

		return this.extractor;
	}

	private ColumnValueExtractorContext() { }

	/**
	 * A name already present is logged and reported, and the new extractor is dropped, so the
	 * first registration under a name wins, while the last registered default entry replaces any
	 * earlier default.
	 */
	public final void registColumnValueExtractor(ColumnValueExtractor extractor) {
		String name = extractor.getName();
		synchronized(this.mapExtractors) {
			if(this.mapExtractors.containsKey(name)) {
				CommonLogGW.error(ResourceContext.getBundledMessage("duplicate.extractor", extractor.toString()));
				ExceptionGW.filterMessage(
						-1, 
						ResourceContext.getBundledMessage("cannot.regist.duplicate.extractor", name, String.valueOf(extractor))
						);
				return ;
			}
			this.mapExtractors.put(name, extractor);

			if(extractor.isDefaultEntry()) {
				this.defaultExtractor = extractor;
			}

			this.modify = true;

		}

	}

	/**
	 * A DataSourceInstance answers from its own delegate without consulting the registry. Other
	 * targets are scanned highest priority first, and the default, possibly null, is returned when
	 * no prefix matches.
	 */
	public final ColumnValueExtractor lookupBaseOnInstance(Object target) {
		if(target instanceof DataSourceInstance) {
			return ((DataSourceInstance)target).getSourceDelegate().getColumnExtractor();
		}

		for(ColumnValueExtractor extractor : this.getExtractorArray()) {
			if(extractor.isValidTarget(target)) return extractor;
		}

		// default
		return this.getDefaultExtractor();
	}

	/**
	 * Same scan with the driver name itself tested against each prefix; a null or empty name is
	 * refused outright.
	 */
	public final ColumnValueExtractor lookupBaseOnDriver(String driver) {
		if(StringUtils.isNull(driver, true)) {
			throw new RuntimeException("driver name is null or empty");
		}

		for(ColumnValueExtractor extractor : this.getExtractorArray()) {
			if(extractor.isValidTarget(driver)) return extractor;
		}

		// default
		return this.getDefaultExtractor();
	}

	/**
	 * Falls back to the default for a blank or unknown name, then throws unless the chosen
	 * extractor's prefix accepts the driver name.
	 */
	public final ColumnValueExtractor lookupBaseOnName(String driver, String target) {
		if(StringUtils.isNull(target, true)) {
			return this.getDefaultExtractor();
		}

		ColumnValueExtractor extractor = null;
		synchronized(this.mapExtractors) {
			extractor = this.mapExtractors.get(target);
			if(extractor == null) {
				extractor = this.getDefaultExtractor();
			}
		}

		if(!extractor.isValidTarget(driver)) {
			throw new RuntimeException(
					ResourceContext.getBundledMessage("target.extractor.incompotable.for.driver", driver, String.valueOf(target)));
		}

		return extractor;
	}

	/**
	 * Only a DataSourceInstance has its own convertor; every other target, including null, gets
	 * CharsetConvertor.DEFAULT, which the three helpers below use.
	 */
	public final CharsetConvertor lookupCharsetConvertor(Object target) {
		if(target instanceof DataSourceInstance) {
			return ((DataSourceInstance)target).getSourceDelegate().getCharsetConvertor();
		}

		return CharsetConvertor.DEFAULT;
	}

	public final String getDecodeString(Object target, String source) {
		return this.lookupCharsetConvertor(target).getDecodeString(source);
	}

	public final String getEncodeString(Object target, String source) {
		return this.lookupCharsetConvertor(target).getEncodeString(source);
	}

	public final String getBaseCharset(Object target) {
		return this.lookupCharsetConvertor(target).getBaseCharset();
	}
}
