/*
 * Sends one admin command over a socket and prints the reply. Settings come from config.default on
 * the classpath, then from the file named by config.path (default config.ini), whose keys override
 * the defaults. If either source is missing the process exits with status 1. args[0] names one of
 * this class's static (String[], OutputStream) methods, such as status, tasks or kill, each of
 * which writes one line to the server.
 */
package com.melrebex.magent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Properties;

public class InternalCommand
{
	public static void main(String[] args) throws Throwable
	{
		if (args.length < 1){
			System.out.println("invalid arg number:"+String.valueOf(args.length));
			return;
		}
		
		Properties prop = new Properties();
		InputStream in = null;
		try {
			//--default 
			in = InternalCommand.class.getResourceAsStream("config.default");
				
			if (in==null){
				new Error("config not include library").printStackTrace();
				System.exit(1);
			}
			prop.load(in);			
			in.close();

			String resourceName = System.getProperty("config.path", "config.ini");
			File resourceFile = new File(resourceName);
			if (!resourceFile.exists() || resourceFile.isDirectory() || !resourceFile.canRead()){
				new Error("config file invalid:"+resourceName).printStackTrace();
				System.exit(1);
			}

			in = new FileInputStream(resourceFile);
			prop.load(in);
			in.close();
			in = null;
			
		} catch (Throwable thw){
			throw thw;
		} finally {
			if (in!=null){
				try {
					in.close();
				} catch (Throwable thw){
				}
				in = null;
			}
		}
		
		String ip = prop.getProperty("admin_host", "localhost");
		
		int port = Integer.parseInt(
				prop.getProperty("admin_port", "9466"));

		System.out.println("SERVER IP >> "+ip);
		System.out.println("SERVER PORT >> "+port);
		
		Socket soc = null;
		OutputStream out = null;
		ByteArrayOutputStream baos = null;
		String command = null;
		Method target = null;
			
		try {
			soc = new Socket(ip, port);
			out = soc.getOutputStream();
			in = soc.getInputStream();
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			// drain whatever the server sent on connect
			while (true){
				if (in.available() > 0){
					size = in.read(buffer);
					if (size > 0){
						baos.write(buffer, 0, size);
					}
				} else {
					break;
				}
			}

			// Throws away the greeting so that only the command's reply is printed.
			baos.reset();
			
			command = args[0];

			System.out.println("COMMAND >> "+args[0]);

			// An unknown command name throws NoSuchMethodException, and the catch below prints it
			// before the socket is closed.
			target = InternalCommand.class.getDeclaredMethod(
					command, String[].class, OutputStream.class);
			target.invoke(null, args, out);
			
			// The reply is read only from bytes that arrived during this pause. The loop stops as
			// soon as nothing is buffered, so output that arrives later is not shown.
			Thread.sleep(1000L);
			
			while (true){
				if (in.available() > 0){
					size = in.read(buffer);
					if (size > 0){
						baos.write(buffer, 0, size);
					}
				} else {
					break;
				}
			}
			
			System.out.println("");
			System.out.println(baos.toString());
			
			out.write(QUIT);
			out.flush();

		} catch (Exception exx) {
			exx.printStackTrace();
		} finally {
			if (baos != null){
				try {
					baos.close();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
			if (in != null){
				try {
					in.close();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
			if (out != null){
				try {
					out.close();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
			if (soc != null){
				try {
					soc.close();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each command is one line ending in CR LF, encoded with the platform default charset.
	 */
	final static byte[] QUIT = "quit\r\n".getBytes();
	final static byte[] STATUS = "status\r\n".getBytes();

	final static void status(String[] args, OutputStream out) throws Throwable
	{
		out.write(STATUS);
		out.flush();
	}

	final static byte[] TASKS = "tasks\r\n".getBytes();
	
	final static void tasks(String[] args, OutputStream out) throws Throwable
	{
		out.write(TASKS);
		out.flush();
	}
	
	final static byte[] KILL = "shutdown\r\n".getBytes();
	final static void kill(String[] args, OutputStream out) throws Throwable
	{
		out.write(KILL);
		out.flush();
	}

}
