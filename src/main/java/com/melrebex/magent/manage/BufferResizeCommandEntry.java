/*
 * Implements a console command that changes the capacity limit of one of the four message buffers.
 * Validation loads a usage text from the resource "resize.usuage" into the usage field. execute
 * then checks the argument count, maps the buffer name to an index through BUFFER_NAMES, parses
 * the new limit, and calls setLimit on the matching buffer from the BufferManager singleton. Each
 * outcome is reported to the session as text followed by a new-line sequence.
 */
package com.melrebex.magent.manage;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.context.command.CommandEntry;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.magent.struct.BufferManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BufferResizeCommandEntry extends CommandEntry implements BufferCommandEntry {
    /**
     * Filled by validateEntry and written by execute when too few arguments arrive, so it stays
     * null until validation has run.
     */
    String usage = null;

    /**
     * @throws Throwable
     * @see com.melrebex.broker.service.context.command.CommandEntry#execute(com.melrebex.broker.service.net.core.IoSession,
     *      java.lang.String[])
     */
    @Override
    public final void execute(IoSession session, String[] args) throws Throwable {
        int length = -1;
        String bufferName = null;
        String bufferLimit = null;
        int idx = -1;
        int limit = -1;

        length = args.length;

        // At least three entries are needed because the name and limit are read from args[1] and
        // args[2]; args[0] is not read here.
        if (length < 3) {
            session.write(usage);
            session.write(Constant.NEW_LINE_SEQUENCE);
            return;
        }

        bufferName = args[1];
        bufferLimit = args[2];
        // A negative result means the name matched no entry, so an unknown name such as "XYZ" is
        // rejected before the limit is parsed.
        idx = ArrayUtilities.findArrayIndex(BUFFER_NAMES, bufferName, false);

        if (idx < 0) {
            session.write(new StringBuilder("invalid buffer name [").append(bufferName).append("]").toString());
            session.write(Constant.NEW_LINE_SEQUENCE);
            return;
        }
        limit = -1;

        // Any parse failure, such as "abc" or a value beyond int range, is echoed together with
        // the exception text, and no buffer is changed.
        try {
            limit = Integer.parseInt(bufferLimit);
        } catch (Throwable thw) {
            session
                .write(new StringBuilder("invalid buffer limit value [").append(bufferLimit).append("]:").append(
                    thw.toString()).toString());
            session.write(Constant.NEW_LINE_SEQUENCE);
            return;
        }

        // The index equals the position in BUFFER_NAMES, so "MRQB" at position 2 selects the MMS
        // send buffer.
        switch (idx) {
            case SRQB:
                BufferManager.getInstance().getSmsSendBuffer().setLimit(limit);
                break;
            case SRSB:
                BufferManager.getInstance().getSmsReportBuffer().setLimit(limit);
                break;
            case MRQB:
                BufferManager.getInstance().getMmsSendBuffer().setLimit(limit);
                break;
            case MRSB:
                BufferManager.getInstance().getMmsReportBuffer().setLimit(limit);
                break;
            default:
                session.write(new StringBuilder("unknown buffer type:").append(String.valueOf(idx)).toString());
                session.write(Constant.NEW_LINE_SEQUENCE);
                break;
        }
        session.write(new StringBuilder("buffer:").append(bufferName).append(" resize success [").append(bufferLimit).append(
            "]").toString());
        session.write(Constant.NEW_LINE_SEQUENCE);
    }

    @ValidationMethod
    private final void validateEntry() throws Throwable {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
        	in = BufferStatusEchoCommandEntry.class.getResourceAsStream("resize.usuage");
            if (in == null) {
                throw new RuntimeException("entry.template.resource.not.found");
            }

            out = new ByteArrayOutputStream();

            IOUtil.copyStream(in, out);
            usage = out.toString();
        } catch (Throwable thw) {
            throw new RuntimeException("entry.template.load.error", thw);
        } finally {
            ObjectFinalizer.close(in);
            ObjectFinalizer.close(out);
        }
    }
}
