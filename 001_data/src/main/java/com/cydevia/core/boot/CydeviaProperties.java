package com.cydevia.core.boot;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

/**
 * Fixed locations of the product within a context of the repository.
 */
public final class CydeviaProperties {

    /**
     * The folder of the modules stored as module.xml.
     */
    public static final ILocation MODULES_DIR_OLD = Location.getLocation("modules");

    /**
     * The folder of the modules stored as document.xml.
     */
    public static final ILocation MODULES_DIR_NEW = Location.getLocation("documents");

    /**
     * The folder of the rich pages.
     */
    public static final ILocation RICHPAGE_DIR_NAME = Location.getLocation("pages");

    private CydeviaProperties() {
    }
}
