package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.executor.GenerateDynamicEntryExecutor;

/**
 * Second plugin of the adjustment bill: gives the cards' before and after rows one column per
 * dimension and measure of the bill's analysis model, and keeps those columns' values in
 * pa_dataadjust_after (written on save, read back on open).
 */
public class PADynEntryDataAdjustFormPlugin extends AbstractBillPlugIn {

    /** The card entries whose columns come from the model, with their suffixes. */
    public List<GenerateDynamicEntryDTO> getGenerateDynamicEntryDTO() {
        List<GenerateDynamicEntryDTO> dtos = new ArrayList<>();
        for (String entryKey : new String[]{"beforeadjustentry", "afteradjustentry"}) {
            dtos.add(new GenerateDynamicEntryDTO(entryKey, null, (String) PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.get(entryKey)));
        }
        return dtos;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        Long modelId = getAnalysisModelId();
        if (modelId == null) {
            return;
        }
        MainEntityType type;
        try {
            type = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException exception) {
            throw new KDBizException(exception, new ErrorCode("getEntityType", exception.getMessage()));
        }
        GenerateDynamicEntryExecutor executor = new GenerateDynamicEntryExecutor(modelId, 0L);
        for (GenerateDynamicEntryDTO dto : getGenerateDynamicEntryDTO()) {
            executor.registerDynamicCol(type.getAllEntities().get(dto.getEntryEntityKey()), dto);
        }
        e.setNewEntityType(type);
    }

    /** A new bill is for the model the columns were made from. */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("analysismodel", getAnalysisModelId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        PADataAdjustDataUtil.fullLoad(getView(), this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            PADataAdjustDataUtil.saveEntryData(getModel().getDataEntity(true), this);
        }
    }

    /** The model the opener names (ANALYSISMODELPK), or that of the stored bill being opened. */
    private Long getAnalysisModelId() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object modelId = parameter.getCustomParam("ANALYSISMODELPK");
        if (modelId != null) {
            return Long.valueOf(modelId.toString());
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            QFilter[] filters = {new QFilter("id", "=", ((BillShowParameter) parameter).getPkId())};
            return QueryServiceHelper.queryOne("pa_dataadjust", "analysismodel", filters).getLong("analysismodel");
        }
        return null;
    }
}
