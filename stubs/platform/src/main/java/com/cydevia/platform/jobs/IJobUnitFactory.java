// Stands in for the host platform's API: the maker of job units of one kind.
package com.cydevia.platform.jobs;

/**
 * Makes the job units of one kind; registered with the job service under its name.
 */
public interface IJobUnitFactory {

    String getName();

    IJobDescriptor getJobDescriptor(IJobUnit jobUnit);

    IJobUnit createJobUnit(String name) throws GenericJobException;
}
