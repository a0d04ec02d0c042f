/*
 * Byte-size units as powers of two. Text such as 2gb 512mb is parsed into a byte count, and a byte
 * count is formatted back into a single whole unit.
 */
package com.fenlerel.connect.common.util;

public enum SizeUnit {

    b(0), kb(10), mb(20), gb(30), tb(40), pb(50);

    SizeUnit(int sizePow2) {
        // Example: mb gives 2^20 = 1048576. Math.pow returns a double, which is exact for these
        // powers.
        sizeInBytes = (long) Math.pow(2, sizePow2);
    }

    public long sizeInBytes;

    public final long getSizeInBytes(){
        return sizeInBytes;
    }

    public final long toBytes(long sizeInUnit){
        return sizeInUnit*sizeInBytes;
    }

    public static long parse(String valueWithUnits){
        String[] split = valueWithUnits.split("\\s+");
        long ret = 0;
        for(String parse : split){
            parse = parse.trim();
            for(int i=0;i<SizeUnit.values().length;i++){
                // Units are tried largest first, so the plain b suffix is checked last. Checking
                // it first would match the trailing b of 5mb and fail to parse 5m.
                SizeUnit sv = SizeUnit.values()[SizeUnit.values().length-i-1];
                if(parse.endsWith(sv.name())){
                    // A token with no known suffix adds nothing. A non-numeric prefix throws
                    // NumberFormatException.
                    Long s = Long.valueOf(parse.substring(0, parse.length() - sv.name().length()));
                    ret += s*sv.sizeInBytes;
                    break;
                }
            }
        }
        return ret;
    }

    public static long parseOne(String valueWithUnit){
        long ret = 0;
        for(int i=0;i<SizeUnit.values().length;i++){
            SizeUnit sv = SizeUnit.values()[SizeUnit.values().length-i-1];
            if(valueWithUnit.endsWith(sv.name())){
                Long s = Long.valueOf(valueWithUnit.substring(0, valueWithUnit.length() - sv.name().length()));
                ret += s*sv.sizeInBytes;
                break;
            }
        }
        return ret;

    }

    public static String format(Long sizeInBytes){

        if(sizeInBytes == null){
            return null;
        }

        String ret = "0b";

        for(int i=0;i<SizeUnit.values().length;i++){
            SizeUnit sv = SizeUnit.values()[SizeUnit.values().length-i-1];
            if(sizeInBytes/sv.sizeInBytes != 0){
                // Truncates: 1536 gives 1kb, not 1.5kb. A value of 0 matches no unit and stays 0b.
                ret = (sizeInBytes/sv.sizeInBytes)+sv.name();
                break;
            }
        }

        return ret;
    }
}
