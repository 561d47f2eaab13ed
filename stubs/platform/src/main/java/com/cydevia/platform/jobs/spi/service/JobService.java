// Stands in for the host platform's API: the platform's job service.
package com.cydevia.platform.jobs.spi.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.JobStatus;

import org.apache.log4j.Logger;

/**
 * Keeps the job unit factories that the host registers and runs each job on a daemon thread of
 * its own.
 */
public class JobService implements IJobService, IJobUnitRepository, IJobManager {

    private static final Logger log = Logger.getLogger(JobService.class);

    private final Map<String, IJobUnitFactory> factories = new ConcurrentHashMap<String, IJobUnitFactory>();

    /** The spawned jobs that no one has waited for yet, oldest first. */
    private final List<Job> jobs = new ArrayList<Job>();

    /**
     * Registers the factory under its name.
     */
    public void registerJobUnitFactory(IJobUnitFactory factory) {
        factories.put(factory.getName(), factory);
    }

    @Override
    public IJobUnitRepository getJobUnitRepository() {
        return this;
    }

    @Override
    public IJobManager getJobManager() {
        return this;
    }

    @Override
    public IJobUnitFactory getJobUnitFactory(String name) throws GenericJobException {
        IJobUnitFactory factory = factories.get(name);
        if (factory == null) {
            throw new GenericJobException("No job unit factory is registered as " + name);
        }
        return factory;
    }

    @Override
    public IJob spawnJob(IJobUnit unit, IProgressMonitor progress) {
        String label = unit.getFactory().getJobDescriptor(unit).getLabel();
        Job job = new Job(unit, label, progress != null ? progress : new JobProgressMonitor(label));
        unit.setJob(job);
        synchronized (jobs) {
            jobs.add(job);
            jobs.notifyAll();
        }
        return job;
    }

    /**
     * Waits for the next job of the named factory: the oldest spawned one that no call has waited
     * for yet, waiting until one is spawned (the host may start jobs on threads of their own), and
     * then until it has run.
     *
     * @return the status of that job
     */
    public IJobStatus waitForJob(String factoryName) throws InterruptedException {
        Job found = null;
        synchronized (jobs) {
            while (found == null) {
                for (Job job : jobs) {
                    if (job.unit.getFactory().getName().equals(factoryName)) {
                        found = job;
                        break;
                    }
                }
                if (found == null) {
                    jobs.wait();
                }
            }
            jobs.remove(found);
        }
        found.join();
        return found.getStatus();
    }

    private static class Job implements IJob, Runnable {

        private final IJobUnit unit;
        private final String label;
        private final IProgressMonitor progress;
        private final CountDownLatch finished = new CountDownLatch(1);
        private volatile IJobStatus status;

        Job(IJobUnit unit, String label, IProgressMonitor progress) {
            this.unit = unit;
            this.label = label;
            this.progress = progress;
        }

        @Override
        public void schedule() {
            log.info("Job " + label + " scheduled, " + unit.getWorkLength() + " units of work");
            Thread t = new Thread(this, "Job: " + label);
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            try {
                status = unit.run(progress);
            } catch (RuntimeException | Error e) {
                status = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, e.getMessage());
                log.error("Job " + label + " failed: " + e.getMessage(), e);
            } finally {
                log.info("Job " + label + " finished: " + status);
                finished.countDown();
            }
        }

        @Override
        public void join() throws InterruptedException {
            finished.await();
        }

        @Override
        public IJobStatus getStatus() {
            return status;
        }
    }

    /**
     * Counts the work done and logs when a task begins and ends.
     */
    private static class JobProgressMonitor implements IProgressMonitor {

        private final String label;
        private final AtomicInteger worked = new AtomicInteger();
        private volatile int totalWork;
        private volatile boolean canceled;

        JobProgressMonitor(String label) {
            this.label = label;
        }

        @Override
        public void beginTask(String name, int totalWork) {
            this.totalWork = totalWork;
            worked.set(0);
            log.info("Job " + label + ": " + name + ", " + totalWork + " units of work");
        }

        @Override
        public void worked(int work) {
            worked.addAndGet(work);
        }

        @Override
        public void done() {
            log.info("Job " + label + ": done " + worked.get() + " of " + totalWork + " units of work");
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }
    }
}
