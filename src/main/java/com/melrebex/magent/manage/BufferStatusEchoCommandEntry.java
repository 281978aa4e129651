/*
 * Implements a console command that reports the current limit and item count of all four message
 * buffers. Validation compiles the "buffer.template" resource into a Freemarker template. execute
 * reads each buffer from the BufferManager singleton and stores its limit and size as padded
 * strings under the BufferCommandEntry keys. It then renders the template with that map and writes
 * the result to the session, so it relies on validation having set template.
 */
package com.melrebex.magent.manage;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.service.context.command.CommandEntry;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.magent.MessageResource;
import com.melrebex.magent.struct.BufferManager;
import com.melrebex.magent.struct.MMSReportBuffer;
import com.melrebex.magent.struct.MMSSendBuffer;
import com.melrebex.magent.struct.SMSReportBuffer;
import com.melrebex.magent.struct.SMSSendBuffer;

import java.io.InputStream;
import java.util.HashMap;

public class BufferStatusEchoCommandEntry extends CommandEntry implements BufferCommandEntry {

    private final static MessageResource resource = MessageResource.getResource(BufferStatusEchoCommandEntry.class);
	
	/**
	 * Width passed to StringUtils.lpad with a space fill for each of the eight values, so all
	 * numbers share one width.
	 */
	private final static int LENGTH = 7;
    private final static String TEMPLATE_NAME = "buffer.template";
    TemplateInformation template = null;
    
    @ValidationMethod
    private final void validateEntry() throws Throwable {
        InputStream in = null;
        
        try {
            in = BufferStatusEchoCommandEntry.class.getResourceAsStream("buffer.template");
            // A missing resource fails validation with a localized message, which the catch below
            // wraps again under "entry.template.load.error".
            if(in == null) {
            	throw new RuntimeException(resource.getBundle("entry.template.resource.not.found", TEMPLATE_NAME));
            } 
            // The template text is decoded with the KSC5601 charset rather than the platform
            // default.
            template = FreemarkerTemplateProcessor.getProcessor().create(TEMPLATE_NAME, in, "KSC5601");
        } catch(Throwable thw) {
            throw new RuntimeException("entry.template.load.error", thw);
        }
    }
	
	@Override
	public final void execute(IoSession session, String[] args) throws Throwable {
		SMSSendBuffer ss = BufferManager.getInstance().getSmsSendBuffer();
		SMSReportBuffer sr = BufferManager.getInstance().getSmsReportBuffer();
		MMSSendBuffer ms = BufferManager.getInstance().getMmsSendBuffer();
		MMSReportBuffer mr = BufferManager.getInstance().getMmsReportBuffer();
		
		HashMap map = null;
		
		try {
			map = new HashMap();
			// Limits go under the keys ending in L and current sizes under the keys ending in S,
			// e.g. SRQBL and SRQBS for the SMS send buffer.
			map.put(SMS_SEND_BUFFER_LIMIT, StringUtils.lpad(String.valueOf(ss.getLimit()), ' ', LENGTH));
			map.put(SMS_LOG_BUFFER_LIMIT, StringUtils.lpad(String.valueOf(sr.getLimit()), ' ', LENGTH));
			map.put(MMS_SEND_BUFFER_LIMIT, StringUtils.lpad(String.valueOf(ms.getLimit()), ' ', LENGTH));
			map.put(MMS_LOG_BUFFER_LIMIT, StringUtils.lpad(String.valueOf(mr.getLimit()), ' ', LENGTH));
			
			map.put(SMS_SEND_BUFFER_SIZE, StringUtils.lpad(String.valueOf(ss.size()), ' ', LENGTH));
			map.put(SMS_LOG_BUFFER_SIZE, StringUtils.lpad(String.valueOf(sr.size()), ' ', LENGTH));
			map.put(MMS_SEND_BUFFER_SIZE, StringUtils.lpad(String.valueOf(ms.size()), ' ', LENGTH));
			map.put(MMS_LOG_BUFFER_SIZE, StringUtils.lpad(String.valueOf(mr.size()), ' ', LENGTH));
			
			session.write(template.convert(map));
		} finally {
			map = null;
		}
	}
}
