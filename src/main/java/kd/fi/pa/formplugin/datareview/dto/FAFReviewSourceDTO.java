/*
 * Carries the report's opening values through plain getters and setters. Nothing is checked or
 * derived here, so whatever the caller sets is handed on exactly as given.
 */
package kd.fi.pa.formplugin.datareview.dto;

import java.util.List;

/**
 * What the review-source report (faf_reviewsource) is opened with: the model, the rule execution
 * log and the data row to review, display flags and the filters to apply (flags off and filters
 * none unless the caller sets them).
 */
public class FAFReviewSourceDTO {
    /**
     * The ids are boxed and stay null until set, so a reader that unboxes them needs the caller to
     * have set them first.
     */
    private Long modelId;
    private Long subExecLogId;
    private Long detailId;
    private boolean showNumber;
    private boolean onlyShowProcessBefore;
    /**
     * The setters keep the caller's own list objects, so later changes to those lists show through
     * the getters.
     */
    private List<Long> orgIds;
    private List<Long> accountIds;
    /**
     * Both filters travel as JSON text. This class neither parses nor checks them, so malformed
     * text is passed along unchanged.
     */
    private String customFilterJson;
    private String dimFilterValueJson;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(Long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public boolean isOnlyShowProcessBefore() {
        return onlyShowProcessBefore;
    }

    public void setOnlyShowProcessBefore(boolean onlyShowProcessBefore) {
        this.onlyShowProcessBefore = onlyShowProcessBefore;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getCustomFilterJson() {
        return customFilterJson;
    }

    public void setCustomFilterJson(String customFilterJson) {
        this.customFilterJson = customFilterJson;
    }

    public String getDimFilterValueJson() {
        return dimFilterValueJson;
    }

    public void setDimFilterValueJson(String dimFilterValueJson) {
        this.dimFilterValueJson = dimFilterValueJson;
    }
}
