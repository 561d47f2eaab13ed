// Stands in for the host platform's API: the platform's cluster service.
package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterInfoService;

/**
 * Tells whether the platform runs in a cluster and gives the information about its nodes.
 */
public class ClusterService {

    private final ClusterInfoService info;

    public ClusterService(ClusterInfoService info) {
        this.info = info;
    }

    /**
     * @return false: the stand-in runs on one node
     */
    public boolean isCluster() {
        return false;
    }

    public ClusterInfoService info() {
        return info;
    }
}
