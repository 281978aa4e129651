/*
 * A singleton listener that writes selected BPEL runtime events to the common log. Each event's
 * type is checked against four fixed type lists, gated by the configured "bpel.log.level" value.
 * startLogging and stopLogging register and remove the listener with the broadcast broker. Events
 * are received only between those two calls.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.CommonConfigure;

public final class BpelEventLogger extends BpelRuntimeEvent.Listener
{
	/**
	 * Threshold values: a list is logged only when the configured level is at or below its
	 * threshold. A level above 99 suppresses all output.
	 */
	public static final int		BPEL_LOG_DEBUG				= 1;
	public static final int		BPEL_LOG_INFO				= 10;
	public static final int		BPEL_LOG_WARN				= 20;
	public static final int		BPEL_LOG_ERROR				= 99;

	private static final BpelEventLogger logger;

	static
	{
		// Registers the configuration key with a default of 10 (INFO) before the instance is
		// built, so fire can always read the key.
		CommonConfigure.regist( "bpel.log.level", String.valueOf( BPEL_LOG_INFO ), "bpel.log.level.desc" );
		logger = new BpelEventLogger();
	}

	public static final BpelEventLogger getLogger()
	{
		return logger;
	}

	/**
	 * Each event type appears in at most one list, so the else-if chain below only chooses which
	 * log method to call. EVENT_RUNTIME_INVOKE_UNKNOWN_FAIL has the same value, 0x0D, as
	 * UNKNOWN_SYSTEM, so it is also logged as an error.
	 */
	private int[]	DEBUG_ACCEPT_TYPES	= new int[] { BpelEventConstant.EVENT_RUNTIME_INVOKE_START								};
	private int[]	INFO_ACCEPT_TYPES	= new int[] { BpelEventConstant.EVENT_RUNTIME_INVOKE_SUCCESS,
			BpelEventConstant.EVENT_RUNTIME_INVOKE_TERMINATE											};
	private int[]	WARN_ACCEPT_TYPES	= new int[] { BpelEventConstant.EVENT_RUNTIME_TRANSACTION_FORCE_ROLLBACK						};
	private int[]	ERROR_ACCEPT_TYPES	= new int[] { BpelEventConstant.EVENT_RUNTIME_INVOKE_ERROR,
			BpelEventConstant.EVENT_RUNTIME_INVOKE_UNKNOWN_SYSTEM,
			BpelEventConstant.EVENT_RUNTIME_COMMUNICATION_CHANNEL_ERROR,
			BpelEventConstant.EVENT_RUNTIME_PROCESS_LOOKUP_FAIL,
			BpelEventConstant.EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_FAIL,
			BpelEventConstant.EVENT_RUNTIME_TRANSACTION_COMPLETE_ERROR,
			BpelEventConstant.EVENT_RUNTIME_TRANSACTION_START_ERROR								};

	private BpelEventLogger()
	{
		super( false );
	}

	public final void startLogging()
	{
		BroadcastEventBroker.getInstance().registMessageListener( this );
	}

	public final void stopLogging()
	{
		BroadcastEventBroker.getInstance().removeMessageListener( this );
	}

	@Override
	protected void fire( BpelRuntimeEvent event )
	{
		// The level is read on every event rather than cached, so a configuration change applies
		// to the next event.
		int level = CommonConfigure.getInteger( "bpel.log.level" );
		int type = event.getType();
		// Worked example at the default level 10. INVOKE_START (type 9) fails here because 10 is
		// greater than 1, and it is in no other list, so it is not logged. INVOKE_SUCCESS passes
		// the info branch because 10 is at most 10. At level 20 neither of these is logged.
		if( level<=BPEL_LOG_DEBUG&&ArrayUtilities.findArrayIndex( DEBUG_ACCEPT_TYPES, type )>=0 )
		{
			CommonLogGW.debug( event.toString() );
		}
		else if( level<=BPEL_LOG_INFO&&ArrayUtilities.findArrayIndex( INFO_ACCEPT_TYPES, type )>=0 )
		{
			CommonLogGW.info( event.toString() );
		}
		else if( level<=BPEL_LOG_WARN&&ArrayUtilities.findArrayIndex( WARN_ACCEPT_TYPES, type )>=0 )
		{
			CommonLogGW.warn( event.toString() );
		}
		else if( level<=BPEL_LOG_ERROR&&ArrayUtilities.findArrayIndex( ERROR_ACCEPT_TYPES, type )>=0 )
		{
			CommonLogGW.error( event.toString() );
		}
	}

}
