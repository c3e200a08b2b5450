// Stand-in for the host platform's DistributeCacheHAPolicy: how a shared cache is kept (no effect here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean ha, boolean bak) {
    }
}
