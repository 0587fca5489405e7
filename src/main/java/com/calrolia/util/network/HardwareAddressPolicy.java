/*
 * Formats a raw hardware address as colon-separated uppercase hex and compares it with the start
 * of each listed address. The first listed entry that is longer than 18 characters and begins with
 * that string is replaced by six bytes derived from the entry's hash code, and the replacement is
 * logged when a log is present. If no entry matches, the formatted original is returned.
 */
package com.calrolia.util.network;

import com.calrolia.CLSDefines;
import com.calrolia.logging.CLSLog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

/**
 * Substitutes a node's real hardware address with a generated one when it
 * matches the start of a longer listed address.
 */
public class HardwareAddressPolicy {
    
    private CLSLog log;
    
    HardwareAddressPolicy(CLSLog log) {
        this.log = log;
    }
    
    /**
     * A null address formats to "", which is a prefix of every string, so it matches the first
     * entry longer than 18 characters.
     */
    public String apply(String interfaceName, byte originalAddress[], List<String> cloudAddresses) {
        String originalAddressString = hardwareAddressToString(originalAddress);
        for (String cloudAddress : cloudAddresses) {
            // The second check keeps substring in range. A 6-byte address such as
            // "AA:BB:CC:DD:EE:FF" has 17 characters.
            if ((cloudAddress.length() > MIN_IOV_MEMORY_KEY_STRING_LENGTH) && (cloudAddress.length() >= originalAddressString.length())) {
                if (originalAddressString.equals(cloudAddress.substring(0, originalAddressString.length()))) {
                    String substitute = applyInfinibandAdapterPolicy(interfaceName, cloudAddress);
                    if (log != null) log.logDiag(interfaceName+": substitute '"+originalAddressString+"' -> '"+substitute+"'");
                    return substitute;
                }
            }
        }
        return originalAddressString;
    }
    
    /**
     * The result depends only on the listed entry, so the same entry always gives the same
     * substitute.
     */
    private String applyInfinibandAdapterPolicy(String interfaceName, String originalAddressString) {
    	byte address6Bytes[] = generate6BytesHash(originalAddressString);
        return hardwareAddressToString(address6Bytes);
    }
    
    private String getCacheFileName(String interfaceName) {
    	return CLSDefines.INSTALLATION_DIRECTORY + "/" + MAC_FILE_PREFIX + interfaceName;
    }
    
    
    /**
     * %02X prints a negative byte as its unsigned value, so {0x0A, (byte)0xFF} gives "0A:FF".
     */
    private static String hardwareAddressToString(byte address[]) {
        StringBuilder sb = new StringBuilder();
        if (address != null) {
            for (int i=0; i<address.length; i++) {
                if (i > 0) sb.append(':');
                    sb.append(String.format("%02X", address[i]));
            }
        }
        return sb.toString();
    }

    // Two zero bytes followed by the 4 bytes of the string's hash code.
    private byte[] generate6BytesHash(String in) {
    	// putInt writes big-endian, so a hash code of 0x12345678 gives 00:00:12:34:56:78.
    	ByteBuffer bf = ByteBuffer.allocate(4);
    	bf.putInt(in.hashCode());
    	
    	byte hash[] = bf.array();
    
    	byte hash6bytes[] = new byte[6];
    	hash6bytes[0] = 0;
    	hash6bytes[1] = 0;
    	hash6bytes[2] = hash[0];
    	hash6bytes[3] = hash[1];
    	hash6bytes[4] = hash[2];
    	hash6bytes[5] = hash[3];
    	
    	return hash6bytes;
    }
    
    private  byte[] generateRandomNBytes(int n) {
    	byte b[] = new byte[n];
    	new Random().nextBytes(b);
    	
    	return b;
    }

    private static final int MIN_IOV_MEMORY_KEY_STRING_LENGTH = 18;
    private static final String MAC_FILE_PREFIX = ".mac";
}
