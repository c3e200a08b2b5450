package kd.fi.pa.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * @Description: the dimension scope of a compute rule: one value list a dimension, one value a grid row,
 * stored as JSON {"<dim>": [...], "<dim>.number": [...]} (the ".number" lists only for base data dimensions)
 */
public class PAComputeRuleHelper {

    /**
     * @return the model's dimensions with these numbers, in the order given
     */
    public static List<Dimension> getDimensionList(Long modelId, List<String> dimensionNumbers) {
        Map<String, Dimension> dimensionMap = new AnalysisModelDimension(modelId).getDimensionMap();
        return dimensionNumbers.stream().map(dimensionMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * @return the rows' values by dimension number: the member pk (and its number under "<dim>.number") for base
     * data dimensions, the value itself for the others
     */
    public static Map<String, List<Object>> dimEntryToMap(List<Dimension> dimensions, DynamicObjectCollection entryRows) {
        Map<String, List<Object>> scope = new LinkedHashMap<>();
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimension.getDimensionType().isDataBaseType()) {
                List<Object> ids = new ArrayList<>(entryRows.size());
                List<Object> numbers = new ArrayList<>(entryRows.size());
                for (DynamicObject row : entryRows) {
                    DynamicObject member = row.getDynamicObject(number);
                    ids.add(member == null ? null : member.getPkValue());
                    numbers.add(member == null ? null : member.getString("number"));
                }
                scope.put(number, ids);
                scope.put(number + ".number", numbers);
            } else {
                scope.put(number, entryRows.stream().map(row -> row.get(number)).collect(Collectors.toList()));
            }
        }
        return scope;
    }

    /**
     * Adds the scope's rows to the entry: base data columns by member pk, the others by value; a dimension the scope
     * lacks stays empty.
     */
    public static void buildDimEntryFromMap(List<Dimension> dimensions, Map<String, List<Object>> scope, IDataModel model, String entryKey) {
        int rowCount = dimensions.stream().map(dimension -> scope.get(dimension.getNumber())).filter(Objects::nonNull)
                .mapToInt(List::size).max().orElse(0);
        if (rowCount == 0) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(entryKey, rowCount);
        for (Dimension dimension : dimensions) {
            List<Object> values = scope.get(dimension.getNumber());
            if (values == null) {
                continue;
            }
            boolean baseData = dimension.getDimensionType().isDataBaseType();
            boolean stringPk = baseData && PADimensionModel.isStringPrimaryKeyType(dimension.getSrcEntityNum());
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (baseData && value != null) {
                    value = stringPk ? value.toString() : Long.valueOf(value.toString());
                }
                model.setValue(dimension.getNumber(), value, rows[i]);
            }
        }
    }

    /**
     * @return the scope (or a condition row's value tag) read from its JSON, as a map that may be changed
     */
    public static Map<String, List<Object>> fromJsonDimension(String json) {
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, List<Object>>>() {
        });
    }
}
