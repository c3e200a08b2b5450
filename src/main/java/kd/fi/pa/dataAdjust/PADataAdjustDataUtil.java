package kd.fi.pa.dataAdjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.formplugin.dataadjust.PADynEntryDataAdjustFormPlugin;

/**
 * The adjustment bill's card rows and their model columns. The columns of the before and after
 * rows (dimension and measure numbers with the suffix of their entry) are not fields of the bill's
 * entity: their values are kept in pa_dataadjust_after, one record per value, with the bill, the
 * card (entryid) and the row (subentryid) it belongs to, fieldkey and fieldvalue (as text; base
 * data as its id).
 */
public class PADataAdjustDataUtil {

    private static final String STORE = "pa_dataadjust_after";

    /** Suffix of the model columns of each card entry. */
    public static final Map<String, Object> RelOfEntryKeyAndSuffix = new HashMap<>();

    static {
        RelOfEntryKeyAndSuffix.put("beforeadjustentry", "_b");
        RelOfEntryKeyAndSuffix.put("afteradjustentry", "_p");
    }

    /** Kinds of card: an adjusting card has before rows. */
    public enum AdjustType {
        ADJUST("0");

        private final String value;

        AdjustType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private PADataAdjustDataUtil() {
    }

    /** Keys of a row that stay on the row they were made for. */
    public static List<String> getExcludeFieldKeys() {
        return Arrays.asList("originid", "valid", "createdate", "creator");
    }

    /** The data fields of a row type: its key, its row number and the row-bound keys left out. */
    public static List<IDataEntityProperty> entrypropertiesFilter(String entryKey, DataEntityPropertyCollection properties) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof PKFieldProp) && !"seq".equals(p.getName()) && !getExcludeFieldKeys().contains(p.getName())) {
                fields.add(p);
            }
        }
        return fields;
    }

    /** The sum of a measure's column over a card's rows of one entry. */
    public static BigDecimal calculateSumOfAccuItem(DynamicObject summaryRow, String subEntryKey, String measureNumber) {
        String fieldKey = measureNumber + RelOfEntryKeyAndSuffix.get(subEntryKey);
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : summaryRow.getDynamicObjectCollection(subEntryKey)) {
            Object value = row.get(fieldKey);
            if (value != null) {
                sum = sum.add(new BigDecimal(value.toString()));
            }
        }
        return sum;
    }

    /** The sum of a measure's column over all cards' rows of one entry. */
    public static BigDecimal calculateSumOfAccuItem(DynamicObjectCollection summaryRows, String subEntryKey, String measureNumber) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject summaryRow : summaryRows) {
            sum = sum.add(calculateSumOfAccuItem(summaryRow, subEntryKey, measureNumber));
        }
        return sum;
    }

    /**
     * The stored sums of a measure per card of a saved bill, by card seq: "beforeadj" over the
     * before rows and "afteradj" over the after rows. A bill not saved yet has none.
     */
    public static Map<Integer, Map<String, BigDecimal>> getSubEntryMesSumData(Long billId, String accuItemMeasureNumber) {
        Map<Integer, Map<String, BigDecimal>> sums = new LinkedHashMap<>();
        DynamicObject bill = billId == null || billId == 0L ? null : BusinessDataServiceHelper.loadSingle(billId, "pa_dataadjust");
        if (bill == null) {
            return sums;
        }
        Map<Object, Map<String, BigDecimal>> byCard = new HashMap<>();
        for (DynamicObject card : bill.getDynamicObjectCollection("summaryentry")) {
            Map<String, BigDecimal> cardSums = new HashMap<>();
            cardSums.put("beforeadj", BigDecimal.ZERO);
            cardSums.put("afteradj", BigDecimal.ZERO);
            sums.put(card.getInt("seq"), cardSums);
            byCard.put(card.getLong("id"), cardSums);
        }
        QFilter filter = new QFilter("billid", "=", billId).and("fieldkey", "in",
                Arrays.asList(accuItemMeasureNumber + "_b", accuItemMeasureNumber + "_p"));
        for (DynamicObject value : QueryServiceHelper.query(STORE, "entryid, fieldkey, fieldvalue", new QFilter[]{filter})) {
            Map<String, BigDecimal> cardSums = byCard.get(value.getLong("entryid"));
            if (cardSums != null) {
                cardSums.merge(value.getString("fieldkey").endsWith("_b") ? "beforeadj" : "afteradj", new BigDecimal(value.getString("fieldvalue")), BigDecimal::add);
            }
        }
        return sums;
    }

    /**
     * Fills the model columns of every card row of the bill in the view from the stored values,
     * once per view, so that values changed since are kept.
     */
    public static void fullLoad(IFormView view, PADynEntryDataAdjustFormPlugin plugin) {
        if (view.getPageCache().get("dataadjust_fullloaded") != null) {
            return;
        }
        view.getPageCache().put("dataadjust_fullloaded", "true");
        DynamicObject bill = view.getModel().getDataEntity(true);
        Map<Long, Map<String, String>> stored = storedValues(bill.getPkValue());
        for (DynamicObject card : bill.getDynamicObjectCollection("summaryentry")) {
            for (GenerateDynamicEntryDTO dto : plugin.getGenerateDynamicEntryDTO()) {
                for (DynamicObject row : card.getDynamicObjectCollection(dto.getEntryEntityKey())) {
                    fill(row, stored.get(row.getLong("id")));
                }
            }
        }
    }

    /**
     * Adds to newSummaryRow the before and after rows of the bill's card at index, with their
     * stored model columns (newSummaryRow's row types hold the columns).
     */
    public static void exportLoadEntryData(Long billId, DynamicObjectCollection billSummaryEntry, int index, DynamicObject newSummaryRow) {
        Map<Long, Map<String, String>> stored = storedValues(billId);
        DynamicObject card = billSummaryEntry.get(index);
        for (String entryKey : Arrays.asList("beforeadjustentry", "afteradjustentry")) {
            DynamicObjectCollection rows = newSummaryRow.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : card.getDynamicObjectCollection(entryKey)) {
                fill(rows.addNew(), stored.get(row.getLong("id")));
            }
        }
    }

    /** Replaces the stored values of a saved bill by the model columns of its card rows. */
    public static void saveEntryData(DynamicObject bill, PADynEntryDataAdjustFormPlugin plugin) {
        Object billId = bill.getPkValue();
        DeleteServiceHelper.delete(STORE, new QFilter[]{new QFilter("billid", "=", billId)});
        List<DynamicObject> values = new ArrayList<>();
        for (DynamicObject card : bill.getDynamicObjectCollection("summaryentry")) {
            for (GenerateDynamicEntryDTO dto : plugin.getGenerateDynamicEntryDTO()) {
                for (DynamicObject row : card.getDynamicObjectCollection(dto.getEntryEntityKey())) {
                    for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                        Object value = row.get(p.getName());
                        if (p.getName().endsWith(dto.getSuffix()) && value != null) {
                            DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(STORE);
                            stored.set("billid", billId);
                            stored.set("entryid", card.getPkValue());
                            stored.set("subentryid", row.getPkValue());
                            stored.set("fieldkey", p.getName());
                            stored.set("fieldvalue", toText(value));
                            values.add(stored);
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /** The stored values of a bill: row id to field key to text. */
    private static Map<Long, Map<String, String>> storedValues(Object billId) {
        Map<Long, Map<String, String>> stored = new HashMap<>();
        QFilter[] filters = {new QFilter("billid", "=", billId)};
        for (DynamicObject value : QueryServiceHelper.query(STORE, "subentryid, fieldkey, fieldvalue", filters)) {
            stored.computeIfAbsent(value.getLong("subentryid"), k -> new HashMap<>()).put(value.getString("fieldkey"), value.getString("fieldvalue"));
        }
        return stored;
    }

    private static void fill(DynamicObject row, Map<String, String> values) {
        if (values == null) {
            return;
        }
        values.forEach((fieldKey, text) -> {
            IDataEntityProperty p = row.getDynamicObjectType().getProperty(fieldKey);
            if (p != null) {
                row.set(fieldKey, fromText(p, text));
            }
        });
    }

    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    private static Object fromText(IDataEntityProperty p, String text) {
        if (p instanceof BasedataProp) {
            return Long.valueOf(text);
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(text);
        }
        if (p instanceof DateTimeProp) {
            return new Date(Long.parseLong(text));
        }
        return text;
    }
}
