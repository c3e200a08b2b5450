package kd.fi.pa.arrangement.model;

import java.io.Serializable;

import kd.fi.pa.arrangement.model.tasknode.TaskNode;

/**
 * @Description: the task flow a process instance runs, kept Java-serialized and Base64-encoded in
 * "processinfo_tag" of pa_processinstance; its nodes are chained from the first one
 */
public class ProcessModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TaskNode taskNode;

    public ProcessModel(TaskNode taskNode) {
        this.taskNode = taskNode;
    }

    /**
     * @return the first node of the flow
     */
    public TaskNode getTaskNode() {
        return taskNode;
    }
}
