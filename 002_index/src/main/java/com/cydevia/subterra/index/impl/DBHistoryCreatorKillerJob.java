/*
 * Hidden job that cancels a running reindex history run: it reports no work length, calls
 * cancelReindexInstance and always returns OK, even when nothing was running or no creator exists.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;

public class DBHistoryCreatorKillerJob implements IJobUnitFactory {

    public static final String JOB_NAME = "cydevia.jobs.db.history.killer";
    public static final String JOB_LABEL = Localization.getString(JOB_NAME);

    @Override
    public String getName() {
        return JOB_NAME;
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {

        return new AbstractJobUnit(JOB_LABEL, this) {
            @Override
            public int getWorkLength() {
                return 0;
            }

            @Override
            protected IJobStatus runInternal(IProgressMonitor progress) {
                // Only raises the cancel flag, so the creator's run stops before its next command,
                // possibly after this job has already finished.
                DBHistoryCreator.cancelReindexInstance();
                return getStatusOK(null);
            }
        };
    }

}
