/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package systems.qualadex.huelight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "systems.qualadex.huelight.permission.C2D_MESSAGE";
    }
}
