/*
 * Checks whether a file begins with a fixed 204800-byte pattern, in which the byte at index i is i
 * cast to a byte. The pattern is built once and cached in signature.
 */
package app.recorder;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileSignature {
    public static byte[] signature;
    public static int HEADER_SIZE = 204800;

    public static boolean hasSignature(String path) {
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            byte[] buffer = new byte[HEADER_SIZE];
            // A single read may fill fewer bytes than asked, and the rest of buffer stays zero. A
            // file shorter than HEADER_SIZE therefore does not match, and any I/O error returns
            // false.
            raf.read(buffer, 0, buffer.length);
            raf.close();

            return Arrays.equals(buffer, getSignature());
        } catch(Exception e) {
            return false;
        }
    }

    public static byte[] getSignature() {
        if (signature == null) {
            signature = new byte[HEADER_SIZE];

            for (int i = 0; i < signature.length; i++) {
                signature[i] = (byte) (i);
            }
        }

        return signature;
    }
}
