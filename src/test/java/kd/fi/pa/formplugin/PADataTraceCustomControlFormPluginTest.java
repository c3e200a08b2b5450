/*
 * Opens datatrace.json's form and drives its custom control with mounted, nodeClick,
 * nodeClearClick and generate_detail events and with label clicks. The tests assert on the data
 * the plugin sent to the control, on the lines the view logged, on entry rows and on the forms it
 * opened. Each test starts from a fresh runner, and the helpers return only the view log lines
 * written during one step, so assertions never see earlier output. Clicks build on the previous
 * click's state: a label click opens the source of the node clicked last. A final test calls
 * FAFReviewSourceHelper directly with exec logs and with a DTO.
 */
package kd.fi.pa.formplugin;

import static kd.fi.pa.ScenarioTestHelper.column;
import static kd.fi.pa.ScenarioTestHelper.last;
import static kd.fi.pa.ScenarioTestHelper.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.formplugin.datareview.FAFReviewSourceHelper;
import kd.fi.pa.formplugin.datareview.dto.FAFReviewSourceDTO;
import kd.fi.pa.review.model.AbstractNode;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.SourceNode;
import kd.fi.pa.review.model.TraceModel;

class PADataTraceCustomControlFormPluginTest {
    /**
     * This is the analysis model id that node payloads and the share choice carry as text.
     */
    private static final String MODEL = "3000000010";

    /**
     * Builds the payload the control sends for a node click, with the fixed id n1. data.typeValue
     * selects which panel the plugin fills, and a null or "0" parent bill means the node has no
     * bill.
     */
    static JSONObject node(String type, String dataId, String subExecLogId, String parentBillId) {
        return new JSONObject().fluentPut("type", "node").fluentPut("id", "n1").fluentPut("modelId", MODEL).fluentPut("dataId", dataId)
                .fluentPut("subExecLogId", subExecLogId).fluentPut("parentBillId", parentBillId)
                .fluentPut("data", new JSONObject().fluentPut("typeValue", type).fluentPut("measureNumber", "amount"));
    }

    /** Plays a step on the form and returns the lines the form logged for it. */
    static List<String> step(Runner runner, JSONObject step) {
        // Unlike the helper's play, this slices the view's log rather than the runner's.
        int from = runner.getView().getLog().size();
        runner.step(step);
        return new ArrayList<>(runner.getView().getLog().subList(from, runner.getView().getLog().size()));
    }

    static List<String> custom(Runner runner, String event, Object args) {
        return step(runner, new JSONObject().fluentPut("custom", "custom_control").fluentPut("event", event).fluentPut("args", args));
    }

    static List<String> click(Runner runner, String key) {
        return step(runner, new JSONObject().fluentPut("click", key));
    }

    static List<String> clickNode(Runner runner, JSONObject node) {
        return custom(runner, "nodeClick", node);
    }

    /**
     * The map holds an event name plus payloads keyed by event names such as init, add, replace
     * and remove.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> sent(Runner runner) {
        return (Map<String, Object>) ((CustomControl) runner.getView().getControl("custom_control")).getData();
    }

    @Test
    void mountedSendsTheSummaryWithItsDetailsAndTheirSources() throws Exception {
        Runner runner = open("datatrace.json");
        String mounted = last(custom(runner, "mounted", null));
        Map<String, Object> data = sent(runner);
        TraceModel trace = (TraceModel) data.get("init");
        Node root = (Node) trace.getNodes().get(0);
        assertEquals("init", data.get("event"));
        // The plugin highlights the root node of the initial trace.
        assertEquals(root.getId(), data.get("highlight"));
        // details up to log 607: 650 + 50 + 13 + 20 + 10 + 5.005, rounded once at precision 2
        assertEquals("748.01", root.getData().getValue());
        assertEquals("3000000801", root.getParentBillId());
        // Each source node is identified by its relative node's type and data id.
        List<String> sources = trace.getNodes().stream().filter(n -> n instanceof SourceNode)
                .map(n -> ((SourceNode) n).getRelative().getData().getTypeValue() + ":" + ((SourceNode) n).getRelative().getDataId())
                .collect(Collectors.toList());
        // share and adjust sources are the rows holding the step's offsetting detail; generate, compute and
        // amortize (no offsetting detail here) trace the row itself as the step found it
        assertEquals(List.of("share_summary:3000001002", "generate_summary:3000001001", "compute_summary:3000001001",
                "adjust_summary:3000001003", "amortize_summary:3000001001", "compute_summary:3000001001"), sources);
        // The last line of mounted hides the node info panel until a node is clicked.
        assertEquals("setVisible false [nodeinfoflex]", mounted);
    }

    @Test
    void summaryNodeShowsDimensionsTheDetailTotalAndTheDetailCount() throws Exception {
        Runner runner = open("datatrace.json");
        List<String> lines = clickNode(runner, node("summary", "3000001001", "3000000607", "3000000801"));
        // The four rows are the dimensions, with the measure last.
        assertEquals(List.of("组织", "期间", "产品", "金额"), column(runner, "basedataentry", "dimensionname"));
        assertEquals(List.of("销售部", "2024年1期", "P1", "748.01"), column(runner, "basedataentry", "dimensionvalue"));
        // The six details here are the six values summed in the mounted test.
        assertTrue(lines.contains("setText detaillabel = 6条"));
        // Showing and refreshing the panel are the last two lines of the click.
        assertEquals(List.of("setVisible true [nodeinfoflex]", "updateView nodeinfoflex"), lines.subList(lines.size() - 2, lines.size()));
        // an earlier bill bounds the plain summary's details: only rows of no bill or of bill 701 count
        clickNode(runner, node("summary", "3000001001", "3000000607", "3000000701"));
        // The earlier bill drops 10.00 from the 748.01 total.
        assertEquals("738.01", column(runner, "basedataentry", "dimensionvalue").get(3));
    }

    @Test
    void businessNodesShowTheRuleOrBillOfTheirType() throws Exception {
        Runner runner = open("datatrace.json");
        List<String> lines = clickNode(runner, node("share_detail", "3000002006", "3000000602", "0"));
        // The share rule's factor, the rule name and the panel title are all set in one click.
        assertTrue(lines.containsAll(List.of("setText label_name = 分摊因子", "setText label_value = 人数", "setText rulelabel = 月末利润分摊",
                "updateControlMetadata ruleflex {\"text\":{\"zh_CN\":\"分摊信息\"}}", "setVisible true [ruleflex]")));
        assertEquals(List.of("总部", "不在P0中"), column(runner, "sourceentry", "sourcevalue"));
        assertEquals(List.of("销售部,生产部", "为空"), column(runner, "targetentry", "targetvalue"));
        // The fifth row follows the four dimension rows and shows the share direction.
        assertEquals("分摊转入", column(runner, "basedataentry", "dimensionvalue").get(4));

        lines = clickNode(runner, node("derivation_detail", "3000002004", "3000000601", "0"));
        assertTrue(lines.containsAll(List.of("setText label_name = 映射关系", "setText label_value = 产品映射关系")));
        assertEquals(List.of("产品"), column(runner, "sourceentry", "sourcename"));
        assertEquals(List.of("P1", "总部"), column(runner, "targetentry", "targetvalue"));

        lines = clickNode(runner, node("adjust_detail", "3000002010", "3000000605", "3000000701"));
        // An adjust bill uses two content fields, so its third panel is hidden.
        assertTrue(lines.containsAll(List.of("setVisible false [adjustpanel3]", "setText billlabel = TZ-0001", "setVisible true [adjustflex]")));
        assertEquals("销售费用重分类", runner.getView().getModel().getValue("adjustcontent1"));
        assertEquals("手工调整", runner.getView().getModel().getValue("adjustcontent2"));

        lines = clickNode(runner, node("amortize_detail", "3000002011", "3000000606", "3000000801"));
        // An amortize bill uses all three content panels.
        assertTrue(lines.containsAll(List.of("setVisible true [adjustpanel1, adjustpanel2, adjustpanel3]", "setText billlabel = TX-0001")));
        assertEquals(List.of("平均摊销", "2024年1期", "12"), List.of(runner.getView().getModel().getValue("adjustcontent1"),
                runner.getView().getModel().getValue("adjustcontent2"), runner.getView().getModel().getValue("adjustcontent3")));

        lines = clickNode(runner, node("generate_detail", "3000002008", "3000000603", "0"));
        assertTrue(lines.containsAll(List.of("setText rulelabel1 = 月末利润分摊", "setVisible true [generateflex]")));
    }

    @Test
    void computeNodesShowTheirScopeAndBothScopeViewsComeBack() throws Exception {
        Runner runner = open("datatrace.json");
        List<String> lines = clickNode(runner, node("compute_detail", "3000002012", "3000000607", "0"));
        // The compute scope opens as a form with the model, the dimensions and the scope tag as
        // JSON text.
        assertTrue(lines.contains("showForm pa_computeruledimentry {\"analysismodel\":3000000010,\"computedimension\":[\"org\",\"product\"],"
                + "\"computedimensionscope_tag\":\"{\\\"product\\\":[\\\"P1\\\"],\\\"org\\\":[102]}\"}"));
        // A rule with a dimension scope hides the condition scope panel.
        assertTrue(lines.containsAll(List.of("setVisible false [conscopeflex]", "setVisible true [dimscopeflex]")));
        FormView scope = runner.find("pa_computeruledimentry");
        assertEquals(OperationStatus.VIEW, scope.getFormShowParameter().getStatus());
        // The scope form is shown read-only inside the dyndimscopeap container.
        assertEquals("dyndimscopeap", scope.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("金额", column(runner, "resultentry", "storemeasure").get(0));

        lines = clickNode(runner, node("compute_detail", "3000002009", "3000000604", "0"));
        assertEquals(List.of("全部", "P1"), column(runner, "condimensionentry", "computedimvalue"));
        assertTrue(lines.containsAll(List.of("setVisible false [dimscopeflex]", "setVisible true [conscopeflex]")));
        assertEquals(504L, ((DynamicObject) runner.getView().getModel().getValue("computeruledata")).getPkValue());
    }

    @Test
    void businessSummaryWithoutParentBillShowsDetailsBeforeItsStep() throws Exception {
        Runner runner = open("datatrace.json");
        // With no parent bill, only details from before the step count: two of them, totalling
        // 1300.00.
        JSONObject node = node("share_summary", "3000001002", "3000000602", null);
        List<String> lines = clickNode(runner, node);
        assertTrue(lines.contains("setText detaillabel = 2条"), lines.toString());
        assertEquals("1300.00", column(runner, "basedataentry", "dimensionvalue").get(3));
        // The detail label opens the query form with exactly those two detail ids.
        assertEquals(List.of("showForm faf_data_query_d {\"analysis_model\":3000000010,\"summaryid\":3000001002,\"shownumber\":false,"
                + "\"detailids\":[3000002003,3000002004]}"), click(runner, "detaillabel"));
    }

    @Test
    void detailLabelWithNoDetailsGivesTheTip() throws Exception {
        Runner runner = open("datatrace.json");
        clickNode(runner, node("share_summary", "3000001003", "3000000602", null));
        // A summary with no details gives a tip and opens nothing.
        assertEquals(List.of("tip: 不存在明细数据，不支持联查明细。"), click(runner, "detaillabel"));
    }

    @Test
    void ruleAndBillLabelsOpenTheSourceInViewStatus() throws Exception {
        Runner runner = open("datatrace.json");
        clickNode(runner, node("share_detail", "3000002006", "3000000602", "0"));
        // The regex drops whatever precedes showForm in the line.
        assertEquals("showForm pa_businessrule {\"stepIndex\":\"1\"}", last(click(runner, "rulelabel")).replaceAll(".*(showForm)", "$1"));
        clickNode(runner, node("compute_detail", "3000002012", "3000000607", "0"));
        click(runner, "computerulelabel");
        FormView rule = runner.find("pa_businessrule");
        // The compute node opens rule 401 at step index 4, while the share node above gives step
        // 1.
        assertEquals("4", rule.getFormShowParameter().getCustomParam("stepIndex"));
        assertEquals(401L, ((BillShowParameter) rule.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, rule.getFormShowParameter().getStatus());

        clickNode(runner, node("adjust_detail", "3000002010", "3000000605", "3000000701"));
        click(runner, "billlabel");
        // Adjust and amortize nodes open their bill forms, which show the bill number.
        assertEquals("TZ-0001", runner.find("pa_dataadjust").getModel().getValue("billno"));
        clickNode(runner, node("amortize_detail", "3000002011", "3000000606", "3000000801"));
        click(runner, "billlabel");
        assertEquals("TX-0001", runner.find("pa_amortizeperiod").getModel().getValue("billno"));
        // a plain detail has no business source: nothing opens
        clickNode(runner, node("detail", "3000002003", "0", "0"));
        assertEquals(List.of(), click(runner, "rulelabel"));
    }

    @Test
    void sourceNodeIsReplacedByItsTraceAndMoreNodePicksShareDetails() throws Exception {
        Runner runner = open("datatrace.json");
        custom(runner, "mounted", null);
        // The third node of the initial trace is a source node.
        SourceNode source = (SourceNode) ((TraceModel) sent(runner).get("init")).getNodes().get(2);
        custom(runner, "nodeClick", JSON.toJSON(source));
        Map<String, Object> data = sent(runner);
        // Clicking a source asks the control to replace it with its own trace.
        assertEquals(List.of("replace", source.getId()), List.of(data.get("event"), data.get("replace")));
        List<AbstractNode> added = ((TraceModel) data.get("add")).getNodes();
        Node shareSummary = (Node) added.get(0);
        // The first added node reuses the source's relative id and carries the share total.
        assertEquals(List.of(source.getRelative().getId(), "1300.00"), List.of(shareSummary.getId(), shareSummary.getData().getValue()));
        // the share step's other receiver (3000002007) is offered through the more node; the derivation
        // detail among the sender's inputs gets its own source
        assertEquals(List.of("node", "node", "node", "source", "more"), added.stream().map(AbstractNode::getType).collect(Collectors.toList()));
        MoreNode more = (MoreNode) added.get(4);

        // brothers lists the nodes already shown beside the more node, here old1.
        JSONObject moreClick = ((JSONObject) JSON.toJSON(more)).fluentPut("brothers", List.of(new JSONObject().fluentPut("id", "old1")));
        custom(runner, "nodeClick", moreClick);
        FormView picker = runner.find(PADataTraceShareMoreSelectFormPlugin.FORM_ID);
        // The picker receives the more node's id as a Long and the shown nodes as JSON text.
        assertEquals(Long.valueOf(more.getId()), picker.getFormShowParameter().getCustomParam("moreNodeId"));
        assertEquals("[{\"id\":\"old1\"}]", picker.getFormShowParameter().getCustomParam("selectedDetailNodes"));
        // closed without a choice: nothing is sent or shown
        int logged = runner.getView().getLog().size();
        runner.step(new JSONObject().fluentPut("return", "shareDetailSelect"));
        // Both the log size and the map sent to the control are unchanged.
        assertEquals(List.of(logged, data), List.of(runner.getView().getLog().size(), sent(runner)));
        // The picker is reopened before a choice is returned to it.
        custom(runner, "nodeClick", moreClick);

        // The choice selects 3000002007 and the trunk detail 3000002006. The old selection lists
        // old1, the trunk node and the more node.
        JSONObject choice = new JSONObject().fluentPut("parentNodeId", shareSummary.getId()).fluentPut("modelId", MODEL)
                .fluentPut("summaryId", "3000001002").fluentPut("newSelectedDetailIds", List.of(3000002007L, 3000002006L))
                .fluentPut("measureNumber", "amount").fluentPut("moreNodeId", Long.valueOf(more.getId()))
                .fluentPut("trunkDetailNodeId", shareSummary.getParentId()).fluentPut("trunkDetailDataId", "3000002006")
                .fluentPut("oldSelectedDetailNodes", "[{\"id\":\"old1\"},{\"id\":\"" + shareSummary.getParentId() + "\"},{\"id\":\"" + more.getId() + "\"}]");
        runner.step(new JSONObject().fluentPut("return", "shareDetailSelect").fluentPut("data", choice));
        data = sent(runner);
        assertEquals("remove", data.get("event"));
        // the former choice goes; the trunk detail and the more node stay
        List<?> removed = (List<?>) ((Map<?, ?>) data.get("remove")).get("nodes");
        assertEquals(List.of(List.of("old1", shareSummary.getId())), removed.stream()
                .map(n -> List.of(((Map<?, ?>) n).get("id"), ((Map<?, ?>) n).get("parentId"))).collect(Collectors.toList()));
        List<?> newNodes = (List<?>) ((Map<?, ?>) data.get("add")).get("nodes");
        // Only 3000002007 is added, because 3000002006 is the trunk detail already on the trace.
        assertEquals(1, newNodes.size());
        assertEquals(List.of("3000002007", shareSummary.getId()), List.of(((Map<?, ?>) newNodes.get(0)).get("dataId"), ((Map<?, ?>) newNodes.get(0)).get("parentId")));
    }

    @Test
    void clearHidesThePanelAndGenerateDetailOpensItsPage() throws Exception {
        Runner runner = open("datatrace.json");
        clickNode(runner, node("summary", "3000001001", "3000000607", "3000000801"));
        // Clearing the node hides the panel and does nothing else.
        assertEquals(List.of("setVisible false [nodeinfoflex]"), custom(runner, "nodeClearClick", null));
        // The generate_detail event opens the detail page with the node's fields, and the parent
        // node id is the payload's id n1.
        assertEquals(List.of("showForm pa_data_reviewgendetail {\"parentNodeId\":\"n1\",\"dataId\":\"3000002008\",\"modelId\":\"3000000010\","
                + "\"subExecLogId\":\"3000000603\",\"measureNumber\":\"amount\",\"businessType\":\"generate_detail\"}"),
                custom(runner, "generate_detail", node("generate_detail", "3000002008", "3000000603", "0")));
    }

    @Test
    void reviewSourceOpensTheReportFromLogsOrFromTheDto() throws Exception {
        Runner runner = open("datatrace.json");
        DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject("pa_execlog");
        execLog.set("analysis_model", 3000000010L);
        // The exec log of 3000000604 opens the report with onlyShowProcessAfter true, and
        // 3000000602 gives false.
        FAFReviewSourceHelper.showReviewSourceForm(runner.getView(), execLog, Store.current().load("pa_ruleexeclog", 3000000604L));
        assertEquals("showForm faf_reviewsource {\"analysis_model\":3000000010,\"subexeclogid\":3000000604,\"onlyShowProcessAfter\":true}", last(runner.getView().getLog()));
        FAFReviewSourceHelper.showReviewSourceForm(runner.getView(), execLog, Store.current().load("pa_ruleexeclog", 3000000602L));
        assertTrue(last(runner.getView().getLog()).endsWith("\"onlyShowProcessAfter\":false}"));

        FAFReviewSourceDTO dto = new FAFReviewSourceDTO();
        dto.setModelId(3000000010L);
        dto.setSubExecLogId(3000000602L);
        dto.setDetailId(3000002006L);
        dto.setShowNumber(true);
        dto.setOnlyShowProcessBefore(true);
        dto.setOrgIds(List.of(102L));
        dto.setAccountIds(List.of(5L));
        dto.setCustomFilterJson("{\"a\":1}");
        dto.setDimFilterValueJson("{}");
        FAFReviewSourceHelper.showReviewSourceForm(runner.getView(), dto);
        // Every DTO field set above reaches the report's parameters.
        assertEquals("showForm faf_reviewsource {\"analysis_model\":3000000010,\"subexeclogid\":3000000602,\"detailid\":3000002006,"
                + "\"shownumber\":true,\"onlyShowProcessBefore\":true,\"orgIds\":[102],\"accountIds\":[5],"
                + "\"customFilterJson\":\"{\\\"a\\\":1}\",\"dimFilterValueJson\":\"{}\"}", last(runner.getView().getLog()));

        // A null rule exec log raises KDBizException.
        assertThrows(KDBizException.class, () -> FAFReviewSourceHelper.showReviewSourceForm(runner.getView(), execLog, null));
    }
}
