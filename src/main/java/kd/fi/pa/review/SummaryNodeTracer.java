package kd.fi.pa.review;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeData;
import kd.fi.pa.review.model.SelectedDetailNode;
import kd.fi.pa.review.model.SourceNode;
import kd.fi.pa.review.model.TraceModel;

/**
 * Traces one measure of a summary row back through the detail rows it is made of. A detail row
 * written by a business step or bill gets a source placeholder for each row the step took its
 * value from: the summary rows that hold the step's offsetting detail, or, for steps that write
 * none (generate, compute) and for the offsetting rows themselves, the row's own summary as the
 * step found it. A share source also offers the other share details of its step (a more node).
 */
public class SummaryNodeTracer {
    private final DynamicObject analysisModel;
    private final Long summaryId;
    private final String measureNumber;
    private final Measure measure;
    private final DetailDataTracer detailDataTracer;

    private SummaryNodeTracer(Long modelId, Long summaryId, String measureNumber) {
        this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        this.summaryId = summaryId;
        this.measureNumber = measureNumber;
        this.measure = new AnalysisModelMeasure(analysisModel).getMeasureMap().get(measureNumber);
        this.detailDataTracer = DetailDataTracer.create(analysisModel);
    }

    public static SummaryNodeTracer create(Long modelId, Long summaryId, String measureNumber) {
        return new SummaryNodeTracer(modelId, summaryId, measureNumber);
    }

    public static SummaryNodeTracer create(Node node) {
        return create(Long.parseLong(node.getModelId()), Long.parseLong(node.getDataId()), node.getData().getMeasureNumber());
    }

    /**
     * The summary row as of the log: its details written up to and by the log, bounded by the
     * newest bill among them.
     */
    public TraceModel initTrace(Long subExecLogId) {
        List<DynamicObject> details = detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails();
        Node root = newNode(DataReviewBusinessTypeEnum.SUMMARY, summaryId, subExecLogId, null);
        root.setParentBillId(String.valueOf(details.stream().mapToLong(detail -> detail.getLong("parentbillid")).max().orElse(0L)));
        return trace(root, details);
    }

    /**
     * The subtree of a source placeholder's node: a business summary with the details written
     * before its step (a plain summary with those up to its log and bill).
     */
    public TraceModel initTrace(Node node) {
        DataReviewBusinessTypeEnum type = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());
        Long subExecLogId = Long.parseLong(node.getSubExecLogId());
        List<DynamicObject> details;
        if (type.isBusinessSummary()) {
            details = detailDataTracer.filterDetailsLessThanSubExecLogId(summaryId, subExecLogId).getDetails();
        } else {
            details = detailDataTracer.filterDetailsLessEqualParentBillId(
                    detailDataTracer.filterDetailsLessEqualSubExecLogId(summaryId, subExecLogId).getDetails(), Long.parseLong(node.getParentBillId()));
        }
        node.getData().setTypeName(type.getDesc());
        TraceModel model = trace(node, details);
        if (type == DataReviewBusinessTypeEnum.SHARE_SUMMARY && !otherShareDetails(subExecLogId, node.getParentDataId()).isEmpty()) {
            MoreNode more = new MoreNode();
            more.setId(String.valueOf(DB.genGlobalLongId()));
            more.setParentId(node.getId());
            more.setRelative(node);
            model.getNodes().add(more);
        }
        return model;
    }

    /** The nodes of a former choice of share details to take away; the trunk detail and the more node stay. */
    public TraceModel buildRemoveShareDetails(String parentNodeId, List<SelectedDetailNode> oldSelectedDetailNodes, Long moreNodeId, String trunkDetailNodeId) {
        TraceModel model = new TraceModel();
        for (SelectedDetailNode node : oldSelectedDetailNodes) {
            if (!node.getId().equals(trunkDetailNodeId) && !node.getId().equals(String.valueOf(moreNodeId))) {
                node.setParentId(parentNodeId);
                model.getNodes().add(node);
            }
        }
        return model;
    }

    /** Nodes for the chosen share details under the share summary node, the trunk detail left out. */
    public TraceModel buildShareDetails(String parentNodeId, List<Long> selectedDetailIds, Long trunkDetailDataId) {
        Node parent = new Node();
        parent.setId(parentNodeId);
        parent.setDataId(String.valueOf(summaryId));
        TraceModel model = new TraceModel();
        for (DynamicObject detail : detailDataTracer.filterDetails(new QFilter("id", "in", selectedDetailIds), new QFilter("id", "!=", trunkDetailDataId)).getDetails()) {
            addDetail(model, parent, detail, false);
        }
        return model;
    }

    private List<DynamicObject> otherShareDetails(Long subExecLogId, String trunkDetailDataId) {
        return detailDataTracer.filterDetails(new QFilter("datastatus", "=", DataStatusEnum.SHARE.getCode()),
                new QFilter("subexeclogid", "=", subExecLogId), new QFilter("id", "!=", Long.parseLong(trunkDetailDataId))).getDetails();
    }

    private TraceModel trace(Node root, List<DynamicObject> details) {
        TraceModel model = new TraceModel();
        root.getData().setValue(format(details.stream().map(this::measureValue).reduce(BigDecimal.ZERO, BigDecimal::add)));
        model.getNodes().add(root);
        for (DynamicObject detail : details) {
            addDetail(model, root, detail, true);
        }
        return model;
    }

    private void addDetail(TraceModel model, Node parent, DynamicObject detail, boolean withSources) {
        DataReviewBusinessTypeEnum type = DataStatusEnum.getEnumByCode((byte) detail.getLong("datastatus")).getBusinessType();
        Long subExecLogId = detail.getLong("subexeclogid");
        Node node = newNode(type, detail.getLong("id"), subExecLogId, parent);
        node.setParentBillId(String.valueOf(detail.getLong("parentbillid")));
        node.getData().setValue(format(measureValue(detail)));
        model.getNodes().add(node);
        if (!withSources || !type.isBusinessDetail()) {
            return;
        }
        for (Long sourceSummaryId : sourceSummaryIds(detail, type)) {
            SourceNode source = new SourceNode();
            source.setId(String.valueOf(DB.genGlobalLongId()));
            source.setParentId(node.getId());
            source.setRelative(newNode(type.getBusinessSummary(), sourceSummaryId, subExecLogId, node));
            model.getNodes().add(source);
        }
    }

    private List<Long> sourceSummaryIds(DynamicObject detail, DataReviewBusinessTypeEnum type) {
        DataReviewBusinessTypeEnum offType = type.getOffDetail();
        List<Long> ids = Collections.emptyList();
        if (!type.isOffDetail() && offType != null) {
            ids = detailDataTracer.filterDetails(new QFilter("datastatus", "=", DataStatusEnum.getEnumByBusinessType(offType).getCode()),
                    new QFilter("subexeclogid", "=", detail.getLong("subexeclogid"))).getDetails().stream()
                    .map(off -> off.getLong("summaryid")).distinct().collect(Collectors.toList());
        }
        return ids.isEmpty() ? Collections.singletonList(detail.getLong("summaryid")) : ids;
    }

    private Node newNode(DataReviewBusinessTypeEnum type, Long dataId, Long subExecLogId, Node parent) {
        Node node = new Node();
        node.setId(String.valueOf(DB.genGlobalLongId()));
        node.setModelId(String.valueOf(analysisModel.getPkValue()));
        node.setDataId(String.valueOf(dataId));
        node.setSubExecLogId(subExecLogId == null ? null : String.valueOf(subExecLogId));
        if (parent != null) {
            node.setParentId(parent.getId());
            node.setParentDataId(parent.getDataId());
        }
        NodeData data = new NodeData();
        data.setTypeValue(type.getCode());
        data.setTypeName(type.getDesc());
        data.setMeasureNumber(measureNumber);
        node.setData(data);
        return node;
    }

    private BigDecimal measureValue(DynamicObject row) {
        BigDecimal value = row.getBigDecimal(measureNumber);
        return value == null ? BigDecimal.ZERO : value;
    }

    private String format(BigDecimal value) {
        return value.setScale(measure.getPrecision(), RoundingMode.HALF_UP).toString();
    }
}
