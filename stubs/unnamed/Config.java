package unnamed;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. The settings of the mediation's sections; every section has its default timeout.
 */
public final class Config {
    private static final Config INSTANCE = new Config();

    public static final class Section {
        /** How long a partner may take to load, in ms. */
        public final long timeout = 5000L;
    }

    private Config() {
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    public Section getSection(String name) {
        return new Section();
    }
}
