package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * The value of a text field and its tag field on one entry row, handed to a dialog that edits
 * them (with the dialog's params and caption) and handed back by the dialog to be written to the
 * same row.
 */
public class TagTextFiledData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String textKey;
    private String tagKey;
    private String entryKey;
    private int row = -1;
    private String text;
    private String tag;
    private String caption;
    private Map<String, Object> params = new HashMap<>();

    public TagTextFiledData() {
    }

    public TagTextFiledData(String textKey, String tagKey) {
        this.textKey = textKey;
        this.tagKey = tagKey;
    }

    /** Reads the text and the tag of the entry's current row. */
    public TagTextFiledData pickValue(IDataModel model, String entryKey) {
        this.entryKey = entryKey;
        this.row = model.getEntryCurrentRowIndex(entryKey);
        this.text = (String) model.getValue(textKey, row);
        this.tag = (String) model.getValue(tagKey, row);
        return this;
    }

    /** Writes the text and the tag back to the row they were read from. */
    public void fillValue(IDataModel model) {
        model.setValue(textKey, text, row);
        model.setValue(tagKey, tag, row);
    }

    public String getTextKey() {
        return textKey;
    }

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
