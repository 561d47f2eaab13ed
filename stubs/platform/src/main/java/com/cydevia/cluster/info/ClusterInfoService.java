// Stands in for the host platform's API: information about the nodes of the cluster.
package com.cydevia.cluster.info;

/**
 * Information about the nodes of the cluster; a node is known by its name.
 */
public interface ClusterInfoService {

    /**
     * @return the name of the node that this platform runs on
     */
    String getThisNode();
}
