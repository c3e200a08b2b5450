// Stand-in for the host platform's FeatureOption: feature bits of a field.
package kd.bos.entity;

public enum FeatureOption {
    Copyable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
