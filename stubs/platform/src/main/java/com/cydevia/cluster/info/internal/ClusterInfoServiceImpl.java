// Stands in for the host platform's API: the platform's record of the cluster's nodes.
package com.cydevia.cluster.info.internal;

import java.util.HashSet;
import java.util.Set;

import com.cydevia.cluster.info.ClusterInfoService;

/**
 * Knows this node. Nothing reports a node's startup to the stand-in, which runs on one node, so
 * a wait for a node's startup ends only by an interrupt.
 */
public class ClusterInfoServiceImpl implements ClusterInfoService {

    private final String thisNode;
    private final Set<String> started = new HashSet<String>();

    public ClusterInfoServiceImpl(String thisNode) {
        this.thisNode = thisNode;
    }

    @Override
    public String getThisNode() {
        return thisNode;
    }

    /**
     * Waits until the node has started. An interrupt stops the wait and is kept on the thread.
     */
    public synchronized void waitUntilNodeStartup(String node) {
        try {
            while (!started.contains(node)) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
