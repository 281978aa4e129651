/*
 * Implements a console command that lists the tasks of the "task-manager" schedule container.
 * execute builds one map per task holding its id, description, timer text and a STOP or RUNNING
 * status. It collects these maps in a list under the "task" key, renders the Freemarker template
 * loaded during validation, and writes the result followed by "OK". Validation must have set
 * template before execute runs.
 */
package com.melrebex.magent.manage;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.context.command.CommandEntry;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.scheduler.ITask;
import com.melrebex.broker.service.scheduler.ScheduleContainerService;
import com.melrebex.broker.service.scheduler.ScheduleMasterService;
import com.melrebex.broker.template.TemplateInformation;
import com.melrebex.broker.template.freemarker.FreemarkerTemplateProcessor;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.magent.MessageResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TaskStatusEchoCommandEntry extends CommandEntry {

    private final static MessageResource resource = MessageResource.getResource(TaskStatusEchoCommandEntry.class);
    private final static String TEMPLATE_NAME = "task.template";
    TemplateInformation         template          = null;

    @Override
    public void execute(IoSession session, String[] args) throws Throwable {
        HashMap map = null;
        // The code expects a container registered under the name "task-manager" and uses the
        // result directly.
        ScheduleContainerService service = ScheduleMasterService.getService().lookupContainer("task-manager");
        ITask[] array = service.getTaskList();
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> elm = null;

        for (ITask task : array) {
            elm = new HashMap<String, String>();

            // Each field is a "." prefix plus the value passed to lpad with a space fill, at
            // widths 22, 50, 40 and 10 for id, name, timer and status.
            elm.put("id", new StringBuilder(".").append(StringUtils.lpad(task.getId(), ' ', 22)).toString());
            elm.put("name", new StringBuilder(".").append(StringUtils.lpad(task.getDesc(), ' ', 50)).toString());
            elm.put("timer", new StringBuilder(".").append(StringUtils.lpad(task.getTimer().toString(), ' ', 40)).toString());
            // A suspended timer shows as STOP, and any other timer shows as RUNNING.
            elm.put("status", new StringBuilder(".").append(StringUtils.lpad((task.getTimer().isSuspend()) ? "STOP" : "RUNNING", ' ', 10)).toString());
            list.add(elm);
        }
        
        try {
        	map = new HashMap();
        	map.put("task", list);
        	session.write(template.convert(map));	
        } finally {
        	map = null;
        }
        
        // Written after the rendered list, so an empty task array still produces the template
        // output and then OK.
        session.write("OK");
    }

    @ValidationMethod
    private final void validateTaskStatusEchoCommandEntry() {
        InputStream in = null;

        try {
            in = BufferStatusEchoCommandEntry.class.getResourceAsStream("task.template");
            if (in == null) {
                throw new RuntimeException(resource.getBundle("entry.template.resource.not.found", TEMPLATE_NAME));
            }
            template = FreemarkerTemplateProcessor.getProcessor().create(TEMPLATE_NAME, in, "KSC5601");
        } catch (Throwable thw) {
            throw new RuntimeException("entry.template.load.error", thw);
        } finally {
            ObjectFinalizer.close(in);
        }
    }
}
