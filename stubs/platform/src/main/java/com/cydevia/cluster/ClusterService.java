// Stands in for the host platform's API: the platform's cluster service.
package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterInfoService;

/**
 * Tells whether the platform runs in a cluster and gives the information about its nodes.
 */
public class ClusterService {

    private final ClusterInfoService info;
    private volatile boolean cluster;

    public ClusterService(ClusterInfoService info) {
        this.info = info;
    }

    /**
     * Set by the host when the platform runs in a cluster.
     */
    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    /**
     * @return false unless the host set it
     */
    public boolean isCluster() {
        return cluster;
    }

    public ClusterInfoService info() {
        return info;
    }
}
