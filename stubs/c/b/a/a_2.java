// Stand-in for the USB serial driver library (not served by any registry here): WCH CH340/CH341 vendor and product ids.
package c.b.a;

public final class a_2 {
    public static final int[][] a_5 = {{0x1A86, 0x7523}, {0x1A86, 0x5523}};

    private a_2() {
    }
}
