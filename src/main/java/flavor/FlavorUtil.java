package flavor;

/**
 * Which build flavor of the app this is; a few screens differ between flavors.
 */
public final class FlavorUtil {
    /** The flavor this build was made as. */
    public static final String FLAVOR = "standard";

    private FlavorUtil() {
    }

    public static boolean isFlavor(String name) {
        return FLAVOR.equals(name);
    }
}
