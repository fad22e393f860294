// Stand-in for the USB serial driver library (not served by any registry here): the read callback.
package c.b.b;

/**
 * Receives each chunk of bytes that the serial device sent.
 */
public interface p {
    void a(byte[] data);
}
