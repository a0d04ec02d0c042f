package com.dalnevia.libfilemng.fragment.samba;

/**
 * The IPv4 subnet of an address in CIDR form ("192.168.1.7/24"; a bare address is its own /32).
 */
public class SubnetCalculator {
    private final int address;
    private final int prefix;

    public SubnetCalculator(String cidr) {
        int slash = cidr.indexOf('/');
        address = toInt(slash < 0 ? cidr : cidr.substring(0, slash));
        prefix = slash < 0 ? 32 : Integer.parseInt(cidr.substring(slash + 1));
    }

    private static int toInt(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        int value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            value = value << 8 | octet;
        }
        return value;
    }

    /** The four octets of the address, highest first. */
    public static int[] toOctets(int address) {
        return new int[]{address >>> 24, address >>> 16 & 255, address >>> 8 & 255, address & 255};
    }

    public static String formatOctets(int[] octets) {
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
    }

    /** The host addresses of the subnet: without its network and broadcast address, when it has them. */
    public class Range {
        public int getLow() {
            int network = address & mask();
            return prefix >= 31 ? (prefix == 32 ? address : network) : network + 1;
        }

        public int getHigh() {
            int broadcast = address & mask() | ~mask();
            return prefix >= 31 ? (prefix == 32 ? address : broadcast) : broadcast - 1;
        }

        public int getAddressCount() {
            return getHigh() - getLow() + 1;
        }

        private int mask() {
            return prefix == 0 ? 0 : -1 << (32 - prefix);
        }
    }
}
