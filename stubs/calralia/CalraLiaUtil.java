package calralia;

/**
 * Stand-in for the core library's licence query, which is not part of this project. It grants no
 * permission: isPermissionGIS() always answers false.
 */
public class CalraLiaUtil {

    public static boolean isPermissionGIS() {
        return false;
    }
}
