/*
 * Holds a session message (plugin id, message type, hotspot position and a byte payload) and packs
 * integer pairs into strings through ByteUtils.
 */
package com.galsario.remote.bean;

import com.galsario.remote.utils.ByteUtils;

import java.io.Serializable;
import java.util.Locale;

public class SessionDataBean implements Serializable {
	
	private int	 pluginId;
	private int	 msgType;

	private int	 hotspotx;
	private int	 hotspoty;
	private int	 datasize;
	private byte []	data;
	

	
	@Override
	public String toString() {
		StringBuffer strbuf = new StringBuffer();

		StringBuffer str = new StringBuffer();
		str.append("0x");
		// Renders data as uppercase hex, so bytes 0x1A and 0xFF become "0x1AFF"; if data is null
		// the exception is caught and the result is "0x00".
		try {
			for(int i=0; i < data.length; i++) {
				str.append(String.format(Locale.US, "%02X", data[i]));
			}
		} catch (Exception e) {
			str.append("00");
		}
		
		strbuf.append(" pluginId:" + pluginId);
		strbuf.append(" msgType:" + msgType);		
		
		strbuf.append(" hotspotx:" + hotspotx);		
		strbuf.append(" hotspoty:" + hotspoty);		
		strbuf.append(" datasize:" + datasize);		
		strbuf.append(" data:" + str.toString());
		
		return strbuf.toString();
	}
	
	public static String packIntPair(int val1, int val2) {
		int offset = 0;
		// Copies val1's bytes first and val2's bytes right after them; the 8-byte buffer assumes
		// the two intToBytes results together fit in 8 bytes, or the copy runs past the end.
		byte[] data = new byte[8];

		byte[] byte1 = ByteUtils.intToBytes(val1);
		for(int i =0; i< byte1.length; i++) {
			data[offset + i] = byte1[i];
		}
		
		offset += 0 + byte1.length;
		
		byte[] byte2 = ByteUtils.intToBytes(val2);
		for(int i =0; i< byte2.length; i++) {
			data[offset + i] = byte2[i];
		}

		return ByteUtils.bytesToString(data);
	}
	
}
