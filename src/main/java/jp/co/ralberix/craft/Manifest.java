/*
 * Holds the name of the app's C2D_MESSAGE permission as a string constant.
 */
package jp.co.ralberix.craft;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.ralberix.craft.permission.C2D_MESSAGE";
    }
}
