// Stand-in for the USB serial driver library (not served by any registry here): id list lookup.
package a.a.a.a;

public final class a_2 {
    private a_2() {
    }

    /** True when the list holds the vendor and product id pair. */
    public static boolean a(int[][] list, int vendorId, int productId) {
        for (int[] ids : list) {
            if (ids[0] == vendorId && ids[1] == productId) return true;
        }
        return false;
    }
}
