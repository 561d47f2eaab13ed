package com.cydevia.core.util.configuration;

/**
 * The configuration handed to a component.
 */
public interface IConfiguration {

    /**
     * A configuration without any entries.
     */
    IConfiguration EMPTY_CONFIGURATION = new IConfiguration() {
    };
}
