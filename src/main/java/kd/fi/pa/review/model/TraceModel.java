package kd.fi.pa.review.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * A piece of the data trace graph for the custom control: its nodes, each naming the node it hangs
 * under, parents before children.
 */
public class TraceModel {
    private final List<AbstractNode> nodes = new ArrayList<>();

    public List<AbstractNode> getNodes() {
        return nodes;
    }

    public String toData() {
        return SerializationUtils.toJsonString(this);
    }
}
