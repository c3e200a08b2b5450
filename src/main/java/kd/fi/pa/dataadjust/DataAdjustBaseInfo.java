package kd.fi.pa.dataadjust;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The head of an adjustment bill handed from one bill to a new one (as JSON or as return data):
 * analysis system, model, organization and period by id, the adjustment type, cross-organization
 * flag and description.
 */
public class DataAdjustBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long analysissystem;
    private Long analysismodel;
    private Long org;
    private Long period;
    private Long adjustType;
    private Boolean crossOrg;
    private String adjustDesc;

    /** Keeps the ids of the given records; an empty record gives null. */
    public void convertToLong(DynamicObject analysissystem, DynamicObject analysismodel, DynamicObject period, DynamicObject createorg) {
        this.analysissystem = idOf(analysissystem);
        this.analysismodel = idOf(analysismodel);
        this.period = idOf(period);
        this.org = idOf(createorg);
    }

    private static Long idOf(DynamicObject record) {
        return record == null ? null : Long.valueOf(record.getPkValue().toString());
    }

    public Long getAnalysissystem() {
        return analysissystem;
    }

    public void setAnalysissystem(Long analysissystem) {
        this.analysissystem = analysissystem;
    }

    public Long getAnalysismodel() {
        return analysismodel;
    }

    public void setAnalysismodel(Long analysismodel) {
        this.analysismodel = analysismodel;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(Long adjustType) {
        this.adjustType = adjustType;
    }

    public Boolean getCrossOrg() {
        return crossOrg;
    }

    public void setCrossOrg(Boolean crossOrg) {
        this.crossOrg = crossOrg;
    }

    public String getAdjustDesc() {
        return adjustDesc;
    }

    public void setAdjustDesc(String adjustDesc) {
        this.adjustDesc = adjustDesc;
    }
}
