// Stand-in for the USB serial driver library (not served by any registry here): Silicon Labs CP210x vendor and product ids.
package c.b.a;

public final class b_2 {
    public static final int[][] a_5 = {{0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71}};

    private b_2() {
    }
}
