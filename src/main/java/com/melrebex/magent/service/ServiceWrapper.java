/*
 * Runs the agent under the Java Service Wrapper: main passes a new instance to
 * WrapperManager.start, which calls start to run Main.main. start returns null on success or 1 if
 * Main.main throws, and stop echoes the given exit code back.
 */
package com.melrebex.magent.service;

import com.melrebex.magent.Main;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.event.WrapperControlEvent;
import org.tanukisoftware.wrapper.event.WrapperEvent;
import org.tanukisoftware.wrapper.event.WrapperEventListener;

public class ServiceWrapper implements WrapperListener, WrapperEventListener {
	public void controlEvent( int event ) {
		System.out.println( "controlEvent(" + event + ")" );
		// A logoff is ignored only while running as a service; any other control event stops the
		// JVM with exit code 0.
		if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
				&& (WrapperManager.isLaunchedAsService())) {
			System.out.println("  Ignoring logoff event");
		} else {
			WrapperManager.stop(0);
			/* Will not get here. */
		}
	}

	public Integer start(String[] args) {
		try {
			Main.main(args);
			return null;
		} catch (Throwable e) {
			return new Integer(1);
		}
	}

	public int stop(int exitCode) {
		System.out.println("stop(" + exitCode + ")");
		return exitCode;
	}

	public void fired(WrapperEvent event) {
		System.out.println( "Received event: " + event );
		if ( event instanceof WrapperControlEvent ) {
			System.out.println("  Consume and ignore.");
			((WrapperControlEvent)event).consume();
		}
	}

	public static void main(String[] args) {
		System.out.println("Initializing...");
		WrapperManager.start(new ServiceWrapper(), args);
	}
}
