/*
 * Writes a copy of a packet stream to a new file in dumpDirectory: incoming packets when inputDump
 * is set (default true) and outgoing ones when outputDump is set (default false). Nothing is
 * written until validation sets root.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.service.net.filter.PacketDumpInf;
import com.melrebex.broker.util.DateUtil;
import com.melrebex.broker.util.UniqueKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 패킷 디버깅 필터
 *
 */
public final class PacketDumpFilter implements PacketDumpInf {
	public final void input(BufferedRandomAccessStream stream){
		if(inputDump) dump(stream, ".in.dump");
	}
	
	public final void output(BufferedRandomAccessStream stream){
		if(outputDump) dump(stream, ".out.dump");
	}
	
	private final void dump(BufferedRandomAccessStream stream, String name){
		if(root != null){
			// The file name is a formatted unique time plus the .in.dump or .out.dump suffix.
			final File target = new File(root, DateUtil.getFormatDate(DateUtil.full_serial_time, UniqueKey.getUniqueTime()).concat(name));
			OutputStream out = null;
			try {
				// Any failure while writing is swallowed, so dumping never interrupts packet
				// handling.
				out = new FileOutputStream(target);
				stream.dump(out);
				out.flush();
			}catch (Throwable e) {
				//io exception
			}finally{
				ObjectFinalizer.close(out);
			}
		}
	}
	
	File root = null;
	
	@ValidationMethod
	private final void validatePacketDumpFilter(){
		root = new File(dumpDirectory);
	}
	
	@MemberField(type=6, nullable=false)
	String dumpDirectory = null;
	@MemberField(type=6)
	boolean inputDump = true;
	@MemberField(type=6)
	boolean outputDump = false;
}
