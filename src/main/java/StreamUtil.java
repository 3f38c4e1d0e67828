/*
 * Reads a stream to its end in fixed-size chunks and returns all bytes as one array.
 */
import java.io.DataInputStream;
import java.io.EOFException;

public class StreamUtil {

    /**
     * EOFException or a -1 read ends the loop, and a zero-length read just loops again. Any other
     * exception gives null.
     */
    public static byte[] readAll(DataInputStream din, int chunkSize) {
        byte[] buff = new byte[chunkSize];
        byte[] data = new byte[0];
        boolean done = false;
        try {
            while (!done) {
                int len = 0;
                try {
                    len = din.read(buff);
                } catch (EOFException eofe) {
                    done = true;
                }

                if (len > 0) {
                    // Each chunk reallocates and copies everything read so far.
                    byte[] newData = new byte[data.length + len];
                    if (data.length > 0) {
                        System.arraycopy(data, 0, newData, 0, data.length);
                    }
                    System.arraycopy(buff, 0, newData, data.length, len);
                    data = newData;
                } else if (len == -1) {
                    done = true;
                }
            }

            // An empty array is returned when the stream is already at its end.
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readAll(DataInputStream in) {
        return readAll(in, 1024);
    }
}
