// Stands in for the host platform's API: the platform's job service.
package com.cydevia.platform.jobs;

/**
 * The platform's job service.
 */
public interface IJobService {

    IJobUnitRepository getJobUnitRepository();

    IJobManager getJobManager();
}
