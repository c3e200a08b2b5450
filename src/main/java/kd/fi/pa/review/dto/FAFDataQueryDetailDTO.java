package kd.fi.pa.review.dto;

import java.util.List;

/**
 * What the detail report (faf_data_query_d) is opened with: the model, the summary row and the ids
 * of the detail rows to list; the log, number display and data range keep their defaults (none,
 * off, none) when the detail ids already name the rows.
 */
public class FAFDataQueryDetailDTO {
    private long modelId;
    private long summaryId;
    private Long subExecLogId;
    private boolean showNumber;
    private String dataRange;
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public Long getSubExecLogId() {
        return subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public String getDataRange() {
        return dataRange;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }
}
