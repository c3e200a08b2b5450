package kd.fi.pa.review.model;

/**
 * What a data node shows: its business type (a DataReviewBusinessTypeEnum code and its text), the
 * measure traced and the node's value of it.
 */
public class NodeData {
    private String typeValue;
    private String typeName;
    private String measureNumber;
    private String value;

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getMeasureNumber() {
        return measureNumber;
    }

    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
