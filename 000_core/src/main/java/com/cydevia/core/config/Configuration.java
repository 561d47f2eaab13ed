package com.cydevia.core.config;

/**
 * The configuration of the product, read from system properties.
 */
public final class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    private final Platform platform = new Platform();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public Platform platform() {
        return platform;
    }

    /**
     * Settings of the platform. Each is read when asked, so a property set before the first use
     * takes effect.
     */
    public static final class Platform {

        private Platform() {
        }

        /**
         * Property {@code com.cydevia.platform.derivedLinkedRevisionsCacheEnabled}, default true.
         */
        public boolean derivedLinkedRevisionsCacheEnabled() {
            return Boolean.parseBoolean(System.getProperty("com.cydevia.platform.derivedLinkedRevisionsCacheEnabled", "true"));
        }

        /**
         * Property {@code com.cydevia.platform.useInMemoryObjectMaps}, default false (object maps
         * on disk).
         */
        public boolean useInMemoryObjectMaps() {
            return Boolean.getBoolean("com.cydevia.platform.useInMemoryObjectMaps");
        }

        /**
         * Property {@code com.cydevia.platform.doNotUseLHC}, default false (the locations history
         * cache is used).
         */
        public boolean doNotUseLHC() {
            return Boolean.getBoolean("com.cydevia.platform.doNotUseLHC");
        }
    }
}
