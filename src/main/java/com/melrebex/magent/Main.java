/*
 * Boots the agent when the class is first initialized: a classpath config.default is overlaid by
 * an external properties file, and the merged set renders a log4j template that configures
 * logging. The database password is then moved between its marked encrypted form and its plain
 * form before both property sets go to MagentConfig.init by reflection. main then runs Master.main
 * and starts the AsyncExecService jobs, and any boot failure exits with status 1.
 */
package com.melrebex.magent;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.broker.util.AES128;
import com.melrebex.broker.util.FileIOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Main {

	public static final boolean	VERBOSE		= System.getProperty("verbose", "false").equalsIgnoreCase("true");
	
	/**
	 * Must stay above the static block: static initializers run in textual order, and the block
	 * uses this processor.
	 */
	static final FreemarkerTemplateProcessor processor = FreemarkerTemplateProcessor.getProcessor();
	
	static {
		
		Properties			prop		= new Properties();
		Properties			fileProp	= new Properties();
		InputStream			in			= null;


		try {

			in = Main.class.getResourceAsStream("config.default");

			if (in == null) {
				new Error("config not include library").printStackTrace();
				System.exit(1);
			}

			prop.load(in);
			
			in.close();
			
			// -Dconfig.path picks the external file (config.ini by default), and its keys override
			// config.default through putAll below.
			String					resourceName	= System.getProperty("config.path", "config.ini");
			File					resourceFile	= new File(resourceName);
			
			if (resourceFile.exists() == false 
					|| resourceFile.isDirectory() == true 
					|| resourceFile.canRead() == false) {
				
				new Error("config file invalid:" + resourceName).printStackTrace();
				System.exit(1);
				
			}
			
			in = new FileInputStream(resourceFile);
			fileProp.load(in);
			in.close();
			in							= null;
			
			prop.putAll(fileProp);

			if (DebugEchoEvent.isEnable()) {
				System.out.println("============ ENV ==============");
				System.out.println(describe(prop));
			}
			
			String				logResourceName	= System.getProperty("log.path", "log.properties");
			
			in = Main.class.getResourceAsStream(logResourceName);

			if (in == null) {
				new Error("config not include library").printStackTrace();
				System.exit(1);
			}

			String				propBody		= processor.make(
														in, 
														prop.getProperty("io_charset", "KSC5601"))
													.convert(prop);
			
			in.close();
			in							= null;
			
			// This lookup has no default, so io_charset must be set in one of the two sources; a
			// null charset makes getBytes throw, and boot ends in the outer catch.
			String				charset			= prop.getProperty("io_charset");
			byte[]				propBytes		= propBody.getBytes(charset);
			Properties			properties		= new Properties();
			
			in = new ByteArrayInputStream(propBytes);
			properties.load(in);
			in.close();
			PropertyConfigurator.configure(properties);
			
			try {
				  
				// Any db_pw_encryption other than exactly "true", null included, selects plain
				// mode: a marked password is decrypted, stored in prop and passed with the config
				// path to FileIOUtil.fileStringReplace. With "true", an unmarked password is
				// encrypted, suffixed with the marker and passed the same way while prop keeps the
				// plain text; a marked one is only decrypted into prop.
				String encryptionFlag = prop.getProperty("db_pw_encryption");
				String dbPw = prop.getProperty("db_connect_pass");
				
				AES128 aes = new AES128("<AES128-KEY-16B>");
				String flag = "{@%$]"; 
				
				if(encryptionFlag == null || !encryptionFlag.equals("true")) {
					
					if(dbPw.contains(flag)) {
						dbPw = aes.decrypt(dbPw.replace(flag, ""));
						prop.setProperty("db_connect_pass", dbPw);
						FileIOUtil.fileStringReplace(resourceName, "db_connect_pass=", dbPw);
					}
					
				}else {
					if(!dbPw.contains(flag)) {
						
						dbPw = aes.encrypt(dbPw) + flag;
						FileIOUtil.fileStringReplace(resourceName, "db_connect_pass=", dbPw);
					}else {
						dbPw = aes.decrypt(dbPw.replace(flag, ""));
						prop.setProperty("db_connect_pass", dbPw);
					}
				}
			
			}catch (Exception e){
				
				// Failures here, including a missing db_connect_pass making contains throw, are
				// only printed, and boot continues with whatever prop holds.
				System.out.println(e.getMessage());
			}

			if (DebugEchoEvent.isEnable()) {
				System.out.println("============ LOG ==============");
				System.out.println(describe(prop));
			}

			Class<?>			clazz			= Class.forName("com.melrebex.magent.config.MagentConfig");
			Method				method			= clazz.getDeclaredMethod("init", Properties.class, Properties.class);
			
			method.invoke(null, prop, fileProp);

		} catch (Throwable thw) {
			
			new Error("booting fail", thw).printStackTrace();
			System.exit(1);
			
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	
	// 출력용 설정 문자열 (DB 비밀번호는 가림).
	private static String describe(Properties source) {
		
		Properties			copy			= new Properties();
		copy.putAll(source);
		
		if (copy.containsKey("db_connect_pass")) {
			copy.setProperty("db_connect_pass", "****");
		}
		
		return copy.toString();
	}

	
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Throwable {

		// The static block has already run MagentConfig.init by now; Master.main exits the JVM
		// itself on failure, so executeJobs and then start on the async service run only after it
		// returns.
		Class<?>			clazz			= Class.forName("com.melrebex.magent.Master");
		Method				method			= clazz.getDeclaredMethod("main", new Class[] { String[].class } );

		// 마스터 실행.
		method.invoke(null, new Object[] { args } );
		// 내부 작업 진행.
		AsyncExecService	service			= AsyncExecService.getService();
		
		service.executeJobs();
		service.start();

		if (DebugEchoEvent.isEnable()) {
			System.out.println("============ BOOT COMPLETE ==============");
		}
	}
	
}
