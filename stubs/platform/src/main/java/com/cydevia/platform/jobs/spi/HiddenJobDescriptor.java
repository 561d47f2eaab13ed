// Stands in for the host platform's API: the descriptor of a job that users are not shown.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

/**
 * Describes a job that runs in the background and is not listed to users.
 */
public class HiddenJobDescriptor implements IJobDescriptor {

    private final String label;

    /**
     * @param jobUnit the unit described
     */
    public HiddenJobDescriptor(String label, IJobUnit jobUnit) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
