// Stand-in for the host platform's BillOperationStatus: how a bill is opened.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
