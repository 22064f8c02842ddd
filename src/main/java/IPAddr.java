/*
 * Parses an IPv4 address in a.b.c.d/n form into per-octet address and netmask arrays. It combines
 * those arrays to give the network and broadcast addresses as packed 32-bit ints, which
 * formatAddress turns back into dotted text.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IPAddr {
    int address[] = new int[4];
    int netmask[] = new int[4];
    
    public IPAddr(String cidr) {
        // Entry k is the octet value with its top k bits set, so it is indexed by how many prefix
        // bits fall in one octet.
        int[] mask = {0,128,192,224,240,248,252,254,255};
        Pattern pattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");
        Matcher matcher;
        
        if ((matcher=pattern.matcher(cidr)).matches()) {
            int num = Integer.parseInt(matcher.group(5));
            if (num <= 32) {
                // Spends eight prefix bits per octet: for /20 the octets get 255, 255, 240 (4 bits
                // left), then 0 because num has gone negative.
                for (int i=0;i<4;i++) {
                    if (num > 8)
                        netmask[i] = mask[8];
                    else if (num < 0) 
                        netmask[i] = 0;
                    else
                        netmask[i] = mask[num];
                    num -= 8;
                }
            }
            else throw new IllegalArgumentException(cidr);
            
            for (int i=1;i<=4;i++) {
                num = Integer.parseInt(matcher.group(i));
                // The regex allows up to three digits, so octets of 256 to 999 are rejected here;
                // this check runs only after the netmask is built.
                if (num < 256) address[i-1] = num;
                else throw new IllegalArgumentException(cidr);
            }
        }
        else throw new IllegalArgumentException(cidr);
    }
    
    public final int networkAddress() {
        int network = 0;
        for (int i=0;i<4;i++) {
            network += (address[i] & netmask[i]);
            if (i<3) network = network << 8;
        }
        return network;
    }
    
    public final int broadcastAddress() {
        int network = 0;
        for (int i=0;i<4;i++) {
            network += (address[i] & netmask[i]) | (~netmask[i]&0xff);
            if (i<3) network = network << 8;
        }
        return network;
    }
    
    public final static String formatAddress(int num) {
        int[] address = new int[4];
        StringBuffer result = new StringBuffer();
        for (int i=3;i>=0;i--) {
            address[i] = (num & 0xff);
            num = num >> 8;
        }
        for (int i=0;i<3;i++)
            result.append(address[i]+".");
        result.append(address[3]);
        return result.toString();
    }
}
