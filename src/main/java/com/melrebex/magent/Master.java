/*
 * Builds the template model that wires the agent's modules: MagentConfig values are copied into a
 * map, and when SMS or MMS service is enabled, numbered gateway accounts are collected into send
 * and report lists. The map renders the module.xml template, and the resulting XML is handed to
 * XMLSerializer to iterate. With -Dverbose=true, debug echo events are also logged. Any failure
 * logs, prints the trace and exits with status 1.
 */
package com.melrebex.magent;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.magent.config.MagentConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Master {

	
	private static final MessageResource	resource	= MessageResource.getResource(Master.class);
	private static final Logger				logger		= Logger.getLogger("common");
	
	
	
    
	@SuppressWarnings("unchecked")
	public static void main(String args[]) throws Throwable {
		
		
		InputStream					in			= null;
		Map<String, Object> 		map			= null;
		// Read before the try, so it relies on MagentConfig already holding application
		// properties, which Main's static block sets up.
		String						xmlCharset	= MagentConfig.getApplicationProperty("io_charset", "KSC5601");
		
		
		try {
			
			map = new HashMap<String, Object>();
			
			MagentConfig.passToMap(map);
			
			// SMS 사용시 INIT.
			boolean						surviceFlag		= MagentConfig.getLocalProperty("sms_service", "false").equalsIgnoreCase("true");
			
			
			if (surviceFlag == true) {
				
				// SMS 보고서는 멀티 계정에서 수신될 수 있음.
				boolean					reportMultiFlag	= MagentConfig.getLocalProperty("sms_gw_multi_report", "true").equalsIgnoreCase("true");
				
				// SMS SET.
				ArrayList<Map>	sendAuths		= new ArrayList<Map>();
				int				authIndex		= 1;
				// 서비스 계정 지정.
				while (true) {
					
					// Accounts are read as numbered pairs from 1 upward and stop at the first gap:
					// with id1, id2, password1 and password2 set but id3 missing, two accounts are
					// collected. A missing password for an index also ends the scan.
					String				id		= MagentConfig.getLocalProperty("sms_gw_auth_id".concat(String.valueOf(authIndex)));
					String				pwd		= MagentConfig.getLocalProperty("sms_gw_auth_password".concat(String.valueOf(authIndex)));
					
					if (id == null || pwd == null) {
						break;
					}
					
					HashMap mapAuth = new HashMap();
					mapAuth.put("id", id);
					mapAuth.put("pass",pwd);
					sendAuths.add( mapAuth);
					
					++authIndex;
				}
							
				// At least one SMS account is required; otherwise boot fails through the catch
				// below.
				if (sendAuths.size() < 1) {
					throw new RuntimeException("invalid sms auth info(empty auth)"); 
				}
				
				map.put("sms_send_auth", sendAuths);
							
				ArrayList<Map> reportAuths 	= new ArrayList<Map>();				
				
				// Multi-report mode lets every send account receive reports, and otherwise only
				// the first one does; both lists share the same map instances.
				if (reportMultiFlag == true) {
					reportAuths.addAll(sendAuths);
				} else {
					reportAuths.add(sendAuths.get(0));
				}
				
				map.put("sms_report_auth", reportAuths);
				
			}
			
			
			
			
			// MMS 사용시 INIT.
			surviceFlag = MagentConfig.getLocalProperty("mms_service", "").equalsIgnoreCase("true");
			
			if (surviceFlag == true) {
				
				// MMS 보고서는 멀티 계정에서 수신될 수 있음.
				boolean					reportMultiFlag	= MagentConfig.getLocalProperty("mms_gw_multi_report", "true").equalsIgnoreCase("true");
				
				// MMS SET.
				ArrayList<Map>	sendAuths		= new ArrayList<Map>();
				int				authIndex		= 1;
				// 서비스 계정 지정.
				while (true) {
					
					String				id		= MagentConfig.getLocalProperty("mms_gw_auth_id".concat(String.valueOf(authIndex)));
					String				pwd		= MagentConfig.getLocalProperty("mms_gw_auth_password".concat(String.valueOf(authIndex)));
					
					if (id == null || pwd == null) {
						break;
					}
					
					HashMap mapAuth = new HashMap();
					mapAuth.put("id", id);
					mapAuth.put("pass",pwd);
					sendAuths.add( mapAuth);
					
					++authIndex;
				}
							
				// There is no emptiness check for MMS: with zero accounts both lists go in empty,
				// except that single-report mode fails at get(0) and ends in exit(1).
				map.put("mms_send_auth", sendAuths);
							
				ArrayList<Map> reportAuths 	= new ArrayList<Map>();				
				
				if (reportMultiFlag == true) {
					reportAuths.addAll(sendAuths);
				} else {
					reportAuths.add(sendAuths.get(0));
				}
				
				map.put("mms_report_auth", reportAuths);
				
			}
			
			
			
			in = Main.class.getResourceAsStream("module.xml");
			
			// module.xml is resolved relative to Main's package, and boot fails if it is absent.
			if (in == null) {
				throw new RuntimeException("config not include library");
			}
			
			String				xmlBody			= FreemarkerTemplateProcessor.getProcessor().make(in, xmlCharset).convert(map);
			
			if (DebugEchoEvent.isEnable() && logger.isDebugEnabled()) {
				logger.debug(xmlBody);
			}
			
			logger.info(resource.getBundle("loading.module.complete"));
			
			XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(xmlBody, true), Object.class);
			
			logger.info(resource.getBundle("engine.start"));
			
			// Uses the same property that Main.VERBOSE reads; the listener only forwards each
			// debug echo event to the common logger at info level.
			if (System.getProperty("verbose", "false").equalsIgnoreCase("true")) {
				BroadcastEventBroker.getInstance().registMessageListener(new DebugEchoEvent.Listener(false) {
					
					@Override
					protected final void fire(DebugEchoEvent event) {
						logger.info(event.toString());
					}
				});
			}
			
		} catch (Throwable thw) {
			
			logger.info(thw);
			thw.printStackTrace();
			
			System.exit(1);
			
		} finally {
			
			if (in != null) try { in.close(); } catch (Throwable thw) {}
			in = null;
			map = null;
			
		}
		
	}
	
	

}
