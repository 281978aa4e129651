/*
 * Holds process-wide settings in two static Properties tables: localProp, copied from the caller's
 * properties, and appProp, loaded from the config.xml bundled next to this class. Until init runs,
 * both tables are empty and lookups return their defaults. init also sets the I/O charset, renders
 * module_<db_type>.xml through Freemarker with the merged properties, and passes the result to
 * XMLSerializer. Any loading failure prints the error and exits the JVM with status 1.
 */
package com.melrebex.magent.config;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.magent.MessageResource;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MagentConfig {
	private static final MessageResource resource = MessageResource.getResource(MagentConfig.class);

	private static final Logger logger = Logger.getLogger("common");

	static final Properties appProp = new Properties();

	static final Properties localProp = new Properties();

	public static String charset = null;

	/**
	 * Encodes with the configured charset; when none is set or the name is unsupported, it falls
	 * back to the platform default.
	 */
	public final static byte[] getBytes(String src) {
		if (charset == null) {
			return src.getBytes();
		}
		try {
			return src.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return src.getBytes();
		}
	}

	public final static void init(Properties prop, Properties originProp) {
		logger.info(resource.getBundle("loaded.config", originProp.toString()));
		// Only prop is stored; originProp is used just for the log line.
		localProp.putAll(prop);
		charset = prop.getProperty("io_charset");

		InputStream in = null;
		try {
			in = MagentConfig.class.getResourceAsStream("config.xml");
			if (in == null) {
				throw new RuntimeException("config not include library");
			}
			// The file must use the Java properties XML format.
			appProp.loadFromXML(in);
		} catch (Throwable thw) {
			Error e = new Error("local.config.xml.load.fail", thw);
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable thw) {
				}
			}
		}
		String xmlCharset = getApplicationProperty("xml_loading_charset", "KSC5601");
		String dbType = localProp.getProperty("db_type");
		// db_type selects the module resource; for example, db_type "oracle" loads
		// module_oracle.xml.
		if (dbType == null) {
			Error e = new Error("config.ini.missing.db.type");
			e.printStackTrace();
			System.exit(1);
		}

		String resourceName = "module_" + dbType + ".xml";
		HashMap map = null;

		try {
			map = new HashMap();
			map.putAll(localProp);
			// appProp goes in last, so its value wins on duplicate keys, the same precedence that
			// getProperty uses.
			map.putAll(appProp);

			in = MagentConfig.class.getResourceAsStream(resourceName);
			if (in == null) {
				Error e = new Error("config.db.resource.missing");
				e.printStackTrace();
				System.exit(1);
			}

			String xmlBody = FreemarkerTemplateProcessor.getProcessor().make(in, xmlCharset).convert(map);
			// The return value is not kept.
			XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(xmlBody, true), Object.class);
		} catch (Throwable thw) {
			logger.info("config init Error:" + thw);
			Error e = new Error("config.db.resource.fail", thw);
			e.printStackTrace();
			System.exit(1);
		}

		logger.info(resource.getBundle("loading.module.complete"));
	}

	public final static String getProperty(String key, String defaultValue) {
		// appProp is checked first, then localProp, then the default; a key set in both tables
		// yields the appProp value.
		return appProp.getProperty(key, localProp.getProperty(key, defaultValue));
	}

	public final static String getProperty(String key) {
		return appProp.getProperty(key, localProp.getProperty(key));
	}

	public final static Properties getApplicationProperties() {
		return appProp;
	}

	public final static String getApplicationProperty(String key, String defaultValue) {
		return appProp.getProperty(key, defaultValue);
	}

	public final static String getApplicationProperty(String key) {
		return appProp.getProperty(key);
	}

	public final static Properties getLocalProperties() {
		return localProp;
	}

	public final static String getLocalProperty(String key, String defaultValue) {
		return localProp.getProperty(key, defaultValue);
	}

	public final static String getLocalProperty(String key) {
		return localProp.getProperty(key);
	}

	public final static void passToMap(Map map) {
		map.putAll(localProp);
		map.putAll(appProp);
	}
}
