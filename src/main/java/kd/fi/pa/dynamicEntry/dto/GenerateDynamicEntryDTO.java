package kd.fi.pa.dynamicEntry.dto;

/**
 * An entry whose columns are generated from an analysis model: each dimension and measure number
 * becomes a field named prefix + number + suffix.
 */
public class GenerateDynamicEntryDTO {

    private final String entryEntityKey;
    private final String prefix;
    private final String suffix;

    public GenerateDynamicEntryDTO(String entryEntityKey, String prefix, String suffix) {
        this.entryEntityKey = entryEntityKey;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** The field key of a dimension or measure number: ("org", null, "_p") gives "org_p", null parts add nothing. */
    public static String convertToFieldKey(String name, String prefix, String suffix) {
        return (prefix == null ? "" : prefix) + name + (suffix == null ? "" : suffix);
    }

    /** The number back from a field key: the prefix and the suffix are taken off where the key has them. */
    public static String restoreFieldKey(String fieldKey, String prefix, String suffix) {
        String name = fieldKey;
        if (prefix != null && name.startsWith(prefix)) {
            name = name.substring(prefix.length());
        }
        if (suffix != null && name.endsWith(suffix)) {
            name = name.substring(0, name.length() - suffix.length());
        }
        return name;
    }
}
