// Stands in for the host platform's API: how a job is shown.
package com.cydevia.platform.jobs;

/**
 * How a job is shown.
 */
public interface IJobDescriptor {

    String getLabel();
}
