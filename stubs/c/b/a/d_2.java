// Stand-in for the USB serial driver library (not served by any registry here): Prolific PL2303 vendor and product ids.
package c.b.a;

public final class d_2 {
    public static final int[][] a_5 = {{0x067B, 0x2303}};

    private d_2() {
    }
}
