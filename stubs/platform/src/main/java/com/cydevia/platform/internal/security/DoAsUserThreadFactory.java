// Stands in for the host platform's API: thread factories that run their threads as a given user.
package com.cydevia.platform.internal.security;

import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

/**
 * Wraps a thread factory so that its threads run as the system user or as the current user.
 */
public final class DoAsUserThreadFactory implements ThreadFactory {

    private final ThreadFactory factory;
    private final boolean systemUser;

    private DoAsUserThreadFactory(ThreadFactory factory, boolean systemUser) {
        this.factory = factory;
        this.systemUser = systemUser;
    }

    /**
     * The threads run through {@link ISecurityService#doAsSystemUser(PrivilegedAction)} when the
     * platform is initialized, else directly.
     */
    public static ThreadFactory doAsSystemUser(ThreadFactory factory) {
        return new DoAsUserThreadFactory(factory, true);
    }

    /**
     * The threads run as the user of the thread that starts them; this stand-in knows no user other
     * than the system user, so they run directly.
     */
    public static ThreadFactory doAsCurrentUser(ThreadFactory factory) {
        return new DoAsUserThreadFactory(factory, false);
    }

    @Override
    public Thread newThread(final Runnable r) {
        if (!systemUser) {
            return factory.newThread(r);
        }
        return factory.newThread(new Runnable() {
            @Override
            public void run() {
                if (PlatformContext.isInitialized()) {
                    ISecurityService security = PlatformContext.getPlatform().lookupService(ISecurityService.class);
                    security.doAsSystemUser(new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            r.run();
                            return null;
                        }
                    });
                } else {
                    r.run();
                }
            }
        });
    }
}
