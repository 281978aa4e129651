/*
 * Holds the settings an agent needs to log in to a remote host: host, port, login id, password and
 * agent version, bound from the configuration elements named in the MemberField annotations. Once
 * those fields are set, the method marked ValidationMethod turns them into byte arrays, a socket
 * address and a one-line description. The getters below hand these derived values out. The derived
 * getters return null until validation has run, and result is a separate slot that callers set
 * themselves.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;

import java.net.InetSocketAddress;

public class AuthStruct
{
	
	@MemberField(elementName="connect-host-ip",nullable = false)
	String ip;
	
	public final String getIp() {
		return ip;
	}
	
	public final void setIp(String ip) {
		this.ip = ip;
	}
	
	@MemberField(elementName="connect-host-port",nullable = false)
	int port = -1;
	
	@MemberField(elementName="login-id",nullable = false)
	String idS;
	
	@MemberField(elementName="login-pass",nullable = false)
	String passS;
	
	@MemberField(elementName="agent-version",nullable = false)
	String verS;
	
	String osS;
	
	public final int getPort() {
		return port;
	}
	
	public final void setPort(int port) {
		this.port = port;
	}
	
	public final String getIdS() {
		return idS;
	}
	
	public final void setIdS(String idS) {
		this.idS = idS;
	}
	
	public final String getPassS() {
		return passS;
	}
	
	public final void setPassS(String passS) {
		this.passS = passS;
	}
	
	public final String getVerS() {
		return verS;
	}
	
	public final void setVerS(String verS) {
		this.verS = verS;
	}
	
	byte[] id = null;
	byte[] pass = null;
	byte[] ver = null;
	byte[] os = null;
	
	String desc = null;
	InetSocketAddress address = null;
	
	int result;
	
	@ValidationMethod
	public final void validationAuthStruct()
	{
		// The OS name has no configuration element; it comes from the JVM, or is "unknown" when
		// the property is missing.
		osS = System.getProperty("os.name", "unknown");
		id = idS.getBytes();
		pass = passS.getBytes();
		// Version and OS text are cut to their first 10 characters before encoding, so "Windows
		// Server 2019" becomes "Windows Se"; id and password are encoded whole. Each encoding uses
		// the platform default charset.
		ver = (verS.length() > 10 ? verS.substring(0, 10).getBytes() : verS.getBytes());
		os = (osS.length() > 10 ? osS.substring(0, 10).getBytes() : osS.getBytes());
		// The InetSocketAddress(String,int) constructor tries to resolve the host name at this
		// point.
		address = new InetSocketAddress(ip, port);
		StringBuffer buffer = null;
		
		try
		{
			// desc takes the form id.pass@address.
			buffer = new StringBuffer();
			buffer.append(idS);
			buffer.append('.');
			buffer.append(passS);
			buffer.append('@');
			buffer.append(address.toString());
			desc = buffer.toString();
			
		}
		finally
		{
			buffer.setLength(0);
		}
	}
	
	@Override
	public final String toString()
	{
		// Null until validationAuthStruct has run.
		return desc;
	}
	
	public final InetSocketAddress getAddress() {
		return address;
	}

	public final byte[] getId() {
		return id;
	}

	public final byte[] getPass() {
		return pass;
	}

	public final byte[] getVer() {
		return ver;
	}
	
	public final byte[] getOs() {
		return os;
	}

	public final int getResult() {
		return result;
	}

	public final void setResult(int result) {
		this.result = result;
	}
	;
}
