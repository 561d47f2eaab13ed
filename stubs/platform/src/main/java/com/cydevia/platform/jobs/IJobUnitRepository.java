// Stands in for the host platform's API: the job unit factories known to the platform.
package com.cydevia.platform.jobs;

/**
 * The job unit factories known to the platform.
 */
public interface IJobUnitRepository {

    /**
     * @throws GenericJobException if no factory has the name
     */
    IJobUnitFactory getJobUnitFactory(String name) throws GenericJobException;
}
