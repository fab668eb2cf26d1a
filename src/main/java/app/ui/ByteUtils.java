/*
 * Static helpers that turn bytes and strings into hex text and back, join and split byte arrays,
 * and pack or format small integer values. None of the methods keeps any state.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ByteUtils {
    /**
     * Each char becomes its own lower-case hex code with no zero padding and no separator, so
     * "A\n" gives "41a".
     */
    public static String toHexCodes(String text) {
        final char[] chars = text.toCharArray();

        final StringBuilder sb = new StringBuilder();
        for (char aChar : chars) {
            sb.append(Integer.toHexString(aChar));
        }
        return sb.toString();
    }

    public static byte[] concatBytes(byte[] one, byte[] two) {
        final int newLength = one.length + two.length;

        final byte[] dest = new byte[newLength];

        for (int i = 0; i < newLength; i++) {
            dest[i] = (i < one.length) ? one[i] : two[i - one.length];
        }

        return dest;
    }

    /**
     * Each byte yields exactly two upper-case digits. Masking removes the sign extension, so byte
     * -85 gives "AB".
     */
    public static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(final byte b: bytes) {
            sb.append(hexArray[(b & 0xF0) >> 4]).append(hexArray[b & 0x0F]);
        }
        return sb.toString();
    }

    public static ArrayList<byte[]> chunkBytes(int chunkSize, byte[] input) {
        final ArrayList<byte[]> result = new ArrayList<>();
        // This is a ceiling division: 10 bytes in chunks of 4 give 3 chunks of 4, 4 and 2 bytes.
        // Empty input gives an empty list, and a chunkSize of 0 throws ArithmeticException.
        final int numberOfTimes =  (input.length+chunkSize-1) / chunkSize;
        for(int i=0; i<numberOfTimes; i++) {
            int start = i*chunkSize;
            int end = start+chunkSize;
            if(end >= input.length)
                end = input.length;
            result.add(Arrays.copyOfRange(input, start, end));
        }
        return result;
    }

    /**
     * Puts a dot after the first digit, so 116 becomes "1.16". parseVersionCode reverses this.
     */
    public static String formatVersion(int ver) {
        return new StringBuilder(String.valueOf(ver)).insert(1, '.').toString();
    }

    public static int parseVersionCode(String ver) {
        // Keeps the last four characters and drops the dots, so "1.16" becomes 116. A string
        // shorter than four characters throws StringIndexOutOfBoundsException.
        return Integer.parseInt(ver.substring(ver.length()-4).replace(".", ""));
    }

    /**
     * Reads two hex digits at a time into one char, so "4142" gives "AB". For byte values this
     * undoes toHex.
     */
    public static String hexToString(String hex){
        final StringBuilder sb = new StringBuilder();
        for( int i=0; i<hex.length()-1; i+=2 ){
            //grab the hex in pairs
            final String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            final int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    public static int randomInt(int min, int max) {
        final Random rand = new Random();
        // Both ends are inclusive: min 3 and max 5 give nextInt(3) plus 3, so a value from 3 to 5.
        // A max below min throws IllegalArgumentException.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static long packTriple(int first, int second, int third) {
        // The shifts are done in int arithmetic before the result is widened to long, so (1, 2, 3)
        // gives 0x010203, which is 66051.
        return ((((first << 8) + second) << 8) + third);
    }
}
