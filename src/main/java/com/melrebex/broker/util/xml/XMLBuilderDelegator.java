/*
 * Keeps two shared DOM builders, one validating against the DTD and one not, both created once in
 * the static initializer with external entities, XInclude and entity expansion turned off.
 * createDocument picks a builder by the checkDTD flag, parses under that builder's lock with a
 * handler that only logs, and returns null on failure. getEmptyDocument uses the non-validating
 * builder.
 */
package com.melrebex.broker.util.xml;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM文書管理を担当する
 * 
 */
public final class XMLBuilderDelegator{

	/**
	 * 文書妥当性チェックをするDocumentBuilderFactory
	 */
	private static final DocumentBuilderFactory CHECK_BUILDER_FACTORY;
	
	/**
	 * 文書妥当性チェックをしないDocumentBuilderFactory
	 */
	private static final DocumentBuilderFactory NONE_CHECK_BUILDER_FACTORY;
	
	/**
	 * 文書妥当性チェックをするDocumentBuilder。マルチスレッドでshareするため、
	 * 文書オブジェクームをnewするメソッドをSynchronizedする
	 */
	private static DocumentBuilder checkDocumentBuilder = null;


	/**
	 * Non-validating shared builder, used for parsing without DTD checks and for empty documents.
	 */
	private static DocumentBuilder noneCheckDocumentBuilder = null;

	/**
	 * Logs warnings, errors and fatal errors with a file:line:column location instead of
	 * rethrowing them.
	 */
	private static final ErrorHandler ERROR_HANDLER;

	static{
		CHECK_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
		CHECK_BUILDER_FACTORY.setValidating(true);

		NONE_CHECK_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
		NONE_CHECK_BUILDER_FACTORY.setValidating(false);

		/* 文書妥当性チェックをするDocumentBuilderFactoryの初期化 */
		try{
			// If configuration or builder creation fails, only a fatal log is written and the
			// builders may stay null.
			configureEntityResolution(CHECK_BUILDER_FACTORY , true);
			configureEntityResolution(NONE_CHECK_BUILDER_FACTORY , false);
			checkDocumentBuilder = CHECK_BUILDER_FACTORY.newDocumentBuilder();
			noneCheckDocumentBuilder = NONE_CHECK_BUILDER_FACTORY.newDocumentBuilder();
		}catch(Throwable thw){
			CommonLogGW.fatal("xml.builder.initialize.error" , thw);
		}

		ERROR_HANDLER = new ErrorHandler(){

			public void warning(SAXParseException ex) throws SAXException{
				CommonLogGW.warn(ResourceContext.getBundledMessage( "xml.parse.warning" , this.toString(), this.getLocationString(ex), ex.getMessage()));
			}

			public void error(SAXParseException ex) throws SAXException{
				CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.error" , this.toString(), this.getLocationString(ex), ex.getMessage()) , (Throwable)ex);
			}

			public void fatalError(SAXParseException ex) throws SAXException{
				CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.fatal" , this.toString(), this.getLocationString(ex), ex.getMessage()) , (Throwable)ex);
			}

			private String getLocationString(SAXParseException ex){
				StringBuffer str = new StringBuffer();

				String systemId = ex.getSystemId();
				if(systemId != null){

					int index = systemId.lastIndexOf('/');
					if(index != -1)
						systemId = systemId.substring(index + 1);
							
					str.append(systemId);
				}

				str.append(':');
				str.append(ex.getLineNumber());
				str.append(':');
				str.append(ex.getColumnNumber());

				return str.toString();
			}
		};
	}


	/**
	 * Turns off external general and parameter entities, XInclude and entity-reference expansion.
	 * Loading the external DTD is switched off only for the non-validating factory, since
	 * validation needs the DTD.
	 */
	private static void configureEntityResolution(
		DocumentBuilderFactory factory,
		boolean loadExternalDtd
	) throws ParserConfigurationException{
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		if(!loadExternalDtd){
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
	}

	public static synchronized Document getEmptyDocument(){
		return noneCheckDocumentBuilder.newDocument();
	}

	public static DocumentBuilder getCheckDocumentBuilder(){
		return checkDocumentBuilder;
	}

	public static DocumentBuilder getNoneCheckDocumentBuilder(){
		return noneCheckDocumentBuilder;
	}

	/**
	 * 入力ストリームからDOM文書オブジェクトを作成する。
	 * 
	 * @param in
	 * @param checkDTD
	 * @return
	 */
	public static final Document createDocument(
		InputStream	in,
		boolean		checkDTD
	){

		Document doc = null;
		InputSource source = new InputSource();
		source.setByteStream(in);//入力ストリームをセット
		
		try{
			// A DocumentBuilder is not meant for concurrent use, so the handler is set and the
			// parse runs while holding the chosen builder's lock.
			DocumentBuilder builder = (checkDTD)?checkDocumentBuilder:noneCheckDocumentBuilder;
			synchronized(builder){
				builder.setErrorHandler(ERROR_HANDLER);
				doc = builder.parse(source);
				return doc;
			}

		}catch(Throwable thw){
			// Every throwable, including one caused by a null builder or a fatal parse error, is
			// passed to ExceptionGW.filterThrowable, and null is returned when that call returns.
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("xml.parse.error" , source.toString()) , thw);
			return null;
		}
		
	}
}
