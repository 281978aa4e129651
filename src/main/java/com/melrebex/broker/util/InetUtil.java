package com.melrebex.broker.util;

import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Inet 어드레스 작업도구<br>
 */
public class InetUtil {

	private static InetAddress PUBLIC_SERVER_ADDRESS = null;

	public static final InetAddress getPublicServerAddress() throws UnknownHostException {
		if (PUBLIC_SERVER_ADDRESS == null)
		{
			PUBLIC_SERVER_ADDRESS = InetAddress.getByAddress(new byte[4]);
		}
		return PUBLIC_SERVER_ADDRESS;
	}

	/**
	 * 로컬 호스트의 address 정보를 획득
	 * 
	 */
	public static final InetAddress getLocalAddress() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	/**
	 * ipaddress문자열을 InetAddress로 변환
	 * 
	 * @param host
	 * @return InetAddress객체
	 * @throws UnknownHostException
	 */
	public static final InetAddress getInetAddress(String host) throws UnknownHostException {
		byte[] addr = null;
		try {
			// Borrowed from ResourceContext and handed back in finally, also on the early return.
			addr = ResourceContext.getByteArray(2);
			if (!InetUtil.copyDigitAddress(host, addr)) {
				// A non-digit character yields null rather than an exception.
				return null;
			}
			return InetAddress.getByAddress(addr);
		} finally {
			ResourceContext.recycleByteArray(addr);
			addr = null;
		}
	}

	/**
	 * ip address을 int 형식으로 변환
	 * 
	 * @param host
	 * @return 디지털 address
	 */
	public static final int getDigitAddress(String host) {
		byte[] addr = null;
		try {
			addr = ResourceContext.getByteArray(2);
			if (!InetUtil.copyDigitAddress(host, addr)) {
				// -1 marks a host that contains a non-digit character.
				return -1;
			}
			return BitsUtil.getInt(addr, 0);
		} finally {
			ResourceContext.recycleByteArray(addr);
			addr = null;
		}
	}

	/**
	 * Reads up to four groups of up to three digits. A group ends at '.', after three digits, or
	 * at the end of host, and each group keeps only its low byte. Missing groups become 0, so
	 * "10.1" gives 10,1,0,0. target needs at least four elements, and a null host throws
	 * NullPointerException.
	 */
	public static final boolean copyDigitAddress(String host, byte[] target) {
		int idx = 0;
		if (target == null) {
			throw new RuntimeException("target array is null");
		}
		for (int i = 0; i < 4; i++) {
			int value = 0;
			for (int j = 0; j < 3 && idx < host.length(); j++) {
				char t = host.charAt(idx++);
				if (t == '.') {
					break;
				}
				if (t < '0' || t > '9') {
					return false; // INVALID ADDRESS STY
				}
				value = (value * 10) + (t - '0');
			}
			// 3자리 숫자 뒤의 구분자 '.' 를 건너뜀
			if (idx < host.length() && host.charAt(idx) == '.') {
				idx++;
			}
			target[i] = (byte) (value & 0xFF);
		}
		return true;
	}

	/**
	 * byte 형식으로 변환된 디지털 address 정보를 반환
	 * 
	 * @param addr
	 * @param offset
	 *            시작위치
	 * @return 디지털 address
	 */
	public static final int getIntegerAddress(byte[] addr, int offset) {
		int address = 0;
		// Big-endian: addr[offset] becomes the top byte, so {10,0,0,1} gives 0x0A000001. The masks
		// drop the sign extension of negative bytes.
		address = (addr[offset + 3] & 0xFF);
		address |= ((addr[offset + 2] << 8) & 0xFF00);
		address |= ((addr[offset + 1] << 16) & 0xFF0000);
		address |= ((addr[offset + 0] << 24) & 0xFF000000);
		return address;
	}

	/**
	 * 디지털 address 정보를 byte 형식으로 전환
	 * 
	 * @param address
	 * @param addr
	 * @param offset
	 *            시작위치
	 */
	public static final void passIntegerAddress(int address, byte[] addr, int offset) {
		// Inverse of getIntegerAddress; writes addr[offset] through addr[offset+3].
		addr[0 + offset] = (byte) ((address >>> 24) & 0xFF);
		addr[1 + offset] = (byte) ((address >>> 16) & 0xFF);
		addr[2 + offset] = (byte) ((address >>> 8) & 0xFF);
		addr[3 + offset] = (byte) (address & 0xFF);
	}

	public static String toDottedQuad(int iIP) {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(2);
			BitsUtil.putInt(buffer, 0, iIP);
			return toDottedQuad(buffer);
		} finally {
			ResourceContext.recycleByteArray(buffer);
			buffer = null;
		}
	}

	/**
	 * byte 단위 배열에서 <code>addr[0].addr[1].addr[2].addr[3]</code>의 모양형태로 주소 값을 조립
	 * 
	 * @param addr
	 * @return dotted quad 형식의 주소 문자열
	 */
	public static String toDottedQuad(byte[] addr) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			// The & 0xFF turns signed bytes back into 0..255, so byte -64 prints as 192.
			buffer.append(String.valueOf(addr[0] & 0xFF));
			buffer.append('.');
			buffer.append(String.valueOf(addr[1] & 0xFF));
			buffer.append('.');
			buffer.append(String.valueOf(addr[2] & 0xFF));
			buffer.append('.');
			buffer.append(String.valueOf(addr[3] & 0xFF));
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	/**
	 * IP Address를 byte[] 형태로 반환
	 * 
	 * @param addr
	 * @return byte array
	 */
	public static final byte[] getByteArray(String addr) {
		// Needs three dots before the last group. A non-numeric or empty group makes parseInt
		// throw NumberFormatException, and each value keeps only its low byte.
		byte[] returnValue = new byte[4];
		int idx1 = addr.indexOf(".");
		if (idx1 < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.first.index.fail", addr));
		}
		returnValue[0] = (byte) (Integer.parseInt(addr.substring(0, idx1)) & 0xFF);
		idx1++;
		int idx2 = addr.indexOf(".", idx1);
		if (idx2 < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.second.index.fail", addr));
		}
		returnValue[1] = (byte) (Integer.parseInt(addr.substring(idx1, idx2)) & 0xFF);
		idx1 = idx2 + 1;
		idx2 = addr.indexOf(".", idx1);
		if (idx2 < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("address.convert.find.third.index.fail", addr));
		}
		returnValue[2] = (byte) (Integer.parseInt(addr.substring(idx1, idx2)) & 0xFF);
		returnValue[3] = (byte) (Integer.parseInt(addr.substring(idx2 + 1)) & 0xFF);
		return returnValue;
	}

	/**
	 * DNS명 표현법칙에 맞는 호스트명인지 검사합니다.
	 * <ul>
	 * <li>'@' 또는 ' '를 포함하면 안됨</li>
	 * <li>'.'을 하나 이상 포함해야 함</li>
	 * <li>'.'으로 시작하거나 종료되면 안됨</li>
	 * <li>'-'로 시작하면 안됨</li>
	 * <li>".."을 허용하면 안됨</li>
	 * <li>[숫자] 또는 [a~z] 또는 [A~Z] 또는 '.' 또는 '-' 또는 '_' 이외의 문자열은 허용하면 안됨</li>
	 * </ul>
	 */
	public static final boolean isValidHost(String host) {
		// The > 0 checks skip position 0. A leading '@' or ' ' still fails the character loop, and
		// a leading ".." fails startsWith("."). A null host throws.
		if (host.indexOf("@") > 0) {
			return false;
		}
		if (host.indexOf(".") < 0) {
			return false;
		}
		if (host.indexOf(" ") > 0) {
			return false;
		}
		if (host.startsWith(".")) {
			return false;
		}
		if (host.endsWith(".")) {
			return false;
		}
		if (host.indexOf("..") > 0) {
			return false;
		}
		// Only a leading '-' is rejected; a trailing '-' and any '_' are accepted.
		if (host.startsWith("-")) {
			return false;
		}
		for (int i = 0; i < host.length(); i++) {
			int ch = host.charAt(i);
			if ((ch >= 0x30) && (ch <= 0x39)) { // 0~9
				continue;
			} else if ((ch >= 0x41) && (ch <= 0x5A)) { // A~Z
				continue;
			} else if ((ch >= 0x61) && (ch <= 0x7A)) { // a~z
				continue;
			} else if (ch == '-') {
				continue;
			} else if (ch == '.') {
				continue;
			} else if (ch == '_') {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Socket address 정보(IP:PORT)를 header description용으로 작업된 표현형태로 획득합니다.
	 * 
	 * @return IP:PORT형태의 주소 정보
	 */
	public static final String getSocketAddressInfo(SocketAddress address) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			appendSocketAddressInfo(address, buffer);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	/**
	 * Socket address 정보(IP:PORT)를 header description용으로 작업된 표현형태로 StringBuffer출력
	 * 
	 * @param buffer
	 *            IP:PORT형태의 주소 정보를 기록하는 StringBuffer
	 */
	public static final void appendSocketAddressInfo(SocketAddress address, StringBuffer buffer) {
		if (address instanceof InetSocketAddress) {
			InetSocketAddress addr = (InetSocketAddress) address;
			InetAddress inetaddr = addr.getAddress();
			// An unresolved address has no InetAddress, so the host name is written in place of an
			// IP.
			buffer.append(inetaddr == null ? addr.getHostName() : inetaddr.getHostAddress());
			buffer.append(':');
			buffer.append(String.valueOf(addr.getPort()));
		} else {
			buffer.append(address.toString());
		}
	}

	/**
	 * Socket 파라미터 정보(IP, PORT, Local-PORT)를 간편요약형태의 정보로 획득합니다.
	 */
	public static final String getSocketDescription(Socket sock) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			appendSocketDescription(sock, buffer);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	/**
	 * Socket 파라미터 정보(IP, PORT, Local-PORT)를 간편요약형태의 정보를 Append합니다.
	 */
	public static final void appendSocketDescription(Socket socket, StringBuffer buffer) {
		buffer.append("addr=");
		// An unconnected socket shows addr=null and port=0; an unbound one shows localport=-1.
		buffer.append(socket.getInetAddress());
		buffer.append(",port=");
		buffer.append(socket.getPort());
		buffer.append(",localport=");
		buffer.append(socket.getLocalPort());
	}

	/**
	 * SocketChannel 파라미터 정보(IP, PORT, Local-PORT)를 간편요약형태의 정보를 Append합니다.
	 */
	public static final void appendSocketChannelDescription(SocketChannel socketChannel, StringBuffer buffer) {
		Socket socket = socketChannel.socket();
		buffer.append(socketChannel.toString());
		buffer.append(",addr=");
		buffer.append(socket.getInetAddress());
		buffer.append(",port=");
		buffer.append(socket.getPort());
		buffer.append(",localport=");
		buffer.append(socket.getLocalPort());
	}

	/**
	 * 임의의 로컬 port에 bind한 후 host:port 로 연결한 socket을 생성합니다.
	 * 
	 * @param host
	 * @param port
	 * @param timeout
	 *            연결 timeout
	 * @return 연결된 socket
	 * @throws IOException
	 */
	public static final Socket createSocket(String host, int port, int timeout) throws IOException {
		Socket soc = new Socket();
		try {
			SocketAddress address = new InetSocketAddress(host, port);
			// Port 0 lets the system choose the local port.
			soc.bind(new InetSocketAddress(0));
			// A timeout of 0 waits without limit.
			soc.connect(address, timeout);
		} catch (IOException e) {
			// Closes the unconnected socket on failure so it is not left open, then rethrows the
			// original exception.
			try {
				soc.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		return soc;
	}

}
