/*
 * Reads an analysis model record and prepares what the excel and adjustment forms need to know
 * about its dimensions and measures. The constructor does all the work in one pass. It sorts the
 * dimension entries into org, period and account by necessity_dim, keeps the ordinary measures,
 * and builds a lookup filter for each of the three special dimensions. It then resolves every
 * field against the model's summary entity metadata to build modelFields and mustInputProps, which
 * are reordered when an adjust type is given. The getters hand out the internal collections
 * themselves, so callers that change them change this object.
 */
package kd.fi.pa.formplugin.excel.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;

public class AnalysisModelDTO {

	private static final Log log = LogFactory.getLog(AnalysisModelDTO.class);

	/**
	 * The org, period and account fields hold the dimension from the entry whose necessity_dim is
	 * "0", "1" or "2". A field stays null when no entry has that value, and the last matching
	 * entry wins if several do.
	 */
	private DynamicObject orgField = null;

	private DynamicObject periodField = null;

	private DynamicObject accountField = null;

	private Object periodTypeId;

	private Object accountTableId;

	/**
	 * Insertion order follows the dimension entry order, and that order becomes the default order
	 * of modelFields.
	 */
	private Map<String, DynamicObject> dimensions = new LinkedHashMap<>();

	private Map<String, DynamicObject> measures = new LinkedHashMap<>();

	private Map<String, IDataEntityProperty> allFields;

	private List<IDataEntityProperty> modelFields;

	/**
	 * Holds the org, period and account dimension numbers (account only outside pa_dataadjust)
	 * plus the field name of every ordinary measure.
	 */
	private Set<String> mustInputProps = new HashSet<>(24);

	// 数据库维度的字段查询额外过滤
	private Map<String,QFilter>  qFilterMap = new HashMap<>();

	public static AnalysisModelDTO create(Object pkValue) {
		// Creates the model with no adjust type and a null formId, so the account dimension counts
		// as required and no reordering happens.
		return create(null,pkValue);
	}

	public static AnalysisModelDTO create(Long adjustTypeId,Object pkValue) {
		return create(adjustTypeId,pkValue,null);
	}
	public static AnalysisModelDTO create(Long adjustTypeId,Object pkValue,String formId) {
		if (pkValue == null) {
			throw new KDBizException("model pkValue is null");
		}
		// The model is loaded through the cache, and a null primary key is rejected before any
		// lookup.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_analysismodel");
		return new AnalysisModelDTO(adjustTypeId,dynamicObject,formId);
	}

	public AnalysisModelDTO(DynamicObject analysisModel) {
		// The formId passed is "", which never equals "pa_dataadjust", so the account dimension is
		// marked required.
		this(null,analysisModel,"");
	}

	public AnalysisModelDTO(Long adjustTypeId,DynamicObject analysisModel,String formId) {
        if (analysisModel == null) {
            throw new KDBizException("analysisModel is null");
        }

		DynamicObjectCollection entry = analysisModel.getDynamicObjectCollection("dimension_entry");
		for (DynamicObject dyn : entry) {
			DynamicObject dimension = dyn.getDynamicObject("dimension");
			String necessity = dyn.getString("necessity_dim");
			String number = dimension.getString("number");
			if ("0".equals(necessity)) {
				// 必录组织维度
				orgField = dimension;
				mustInputProps.add(number);
				// Lookups on the org dimension only offer records whose enable flag is "1".
				qFilterMap.put(number, new QFilter("enable", "=", "1"));
			}
			if ("1".equals(necessity)) {
				// 期间
				periodField = dimension;
				// 期间默认必录
				mustInputProps.add(number);
				// The period type is the dimension's group_id. Lookups on the period dimension
				// filter on the field named by typefield, matched against that id.
				periodTypeId = dimension.get("group_id");
				qFilterMap.put(number, new QFilter(dimension.getString("typefield"), "=", periodTypeId));
			}
			if ("2".equals(necessity)) {
				accountField = dimension;
				// 调整单界面科目维度非必录
				if (!"pa_dataadjust".equals(formId))
					mustInputProps.add(number);
				accountTableId = dimension.get("group_id");
				QFilter qFilter = new QFilter("enable", "=", "1");
				String typeField = dimension.getString("typefield");
				// The chart filter is added only when typefield is non-empty and group_id is set.
				// Otherwise only the enable filter applies.
				if (StringUtils.isNotEmpty(typeField) && null != accountTableId) {
					qFilter = qFilter.and(new QFilter(typeField, "=", accountTableId));
				}
				qFilterMap.put(number, qFilter);
			}
			// Every dimension is stored whatever its necessity; a repeated number overwrites the
			// earlier entry.
			dimensions.put(number, dimension);
		}

		DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
		for (DynamicObject dyn : measureEntry) {
			DynamicObject measure = dyn.getDynamicObject("measure");
			// Only measures of type ORDINARY are kept in measures, so no other measure type gets a
			// field or a required flag.
			if (MeasureTypeEnum.ORDINARY == (MeasureTypeEnum.getEnum(measure.getString("measuretype")))) {
				measures.put(measure.getString("number"), measure);
			}
		}
		// The adjust-type settings are read even when adjustTypeId is null, because the
		// hidden-dimension check below always needs them.
		DataAdjustTypeDTO dataAdjustTypeDTO = DataAdjustTypeHelper.queryModelSetting(adjustTypeId,(Long)analysisModel.getPkValue());
		AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
		// Field definitions come from the summary entity whose number the analysis model table
		// builds, and they are keyed by field name.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum());
		allFields = dataEntityType.getFields();
		modelFields = new ArrayList<>(dimensions.size() + measures.size());
		for (Map.Entry<String, DynamicObject> objectEntry : dimensions.entrySet()) {
			String key = objectEntry.getKey();
			DynamicObject value = objectEntry.getValue();
			//判断是否是设置中不显示的字段，这里要过滤掉，如果没有则不过滤。
			if (dataAdjustTypeDTO.getHideDim().contains(value.get("id"))){
				continue;
			}
			String type = value.getString("datetype");
			IDataEntityProperty field = getField(key);
			// A date-time field whose dimension has datetype "1" is replaced by a new DateProp
			// with the same name and display name, so it is shown as a date only. The cached
			// entity metadata is left unchanged.
			if (field instanceof DateTimeProp && StringUtils.isNotEmpty(type) && type.equals("1")) {
				DateTimeProp dateTimeProp = (DateTimeProp) field;
				DateProp prop = new DateProp();
				prop.setName(dateTimeProp.getName());
				prop.setDisplayName(dateTimeProp.getDisplayName());
				modelFields.add(prop);
				continue;
			}
			modelFields.add(field);
		}
		for (Map.Entry<String, DynamicObject> objectEntry : measures.entrySet()) {
			String key = objectEntry.getKey();

			IDataEntityProperty field = getField(key);
			mustInputProps.add(field.getName());
			modelFields.add(field);
		}
		// Fields are reordered only for a given adjust type; otherwise dimensions come first and
		// measures follow in entry order.
		if(adjustTypeId != null){
			sortModelFields(dataAdjustTypeDTO,analysisModel);
		}

	}

	private void sortModelFields(DataAdjustTypeDTO dataAdjustTypeDTO,DynamicObject analysisModel) {
		// Ranks fields by name: org 0, period 1, then the prior dimensions, then the prior
		// measures, with every other field ranked last. For example, prior dims [A, B] take 2 and
		// 3, count becomes 4, and a single prior measure M takes 4. List.sort is stable, so fields
		// of equal rank keep their existing order.
		try {
			List<Long> priorDims = dataAdjustTypeDTO.getPriorDimensions();
			if (priorDims == null) {
				throw new IllegalStateException("Top dimensions cannot be null");
			}
			AnalysisModelDimension dim = new AnalysisModelDimension(analysisModel);
			Map<Long, String> dimIdToNumberMap = dim.getDimensionMap().values().stream().collect(Collectors.toMap(Dimension::getId, Dimension::getNumber,
					(first, second) -> first));

			Map<String, Integer> orderMap = new LinkedHashMap<>();
			orderMap.put(dim.getOrgDim().getNumber(), 0);
			orderMap.put(dim.getPeriodDim().getNumber(), 1);
			// 设置优先级
			int count = orderMap.size();
			for (int i = 0; i < priorDims.size(); i++) {
				Long dimId = priorDims.get(i);
				if (dimIdToNumberMap.containsKey(dimId)) {
					orderMap.put(dimIdToNumberMap.get(dimId), count + i);
				}
			}
			// 优先量度在前
			count = orderMap.size();
			List<Long> priorMeas = dataAdjustTypeDTO.getPriorMeasures();
			if (priorMeas == null) {
				throw new IllegalStateException("Prior measures cannot be null");
			}

			AnalysisModelMeasure mea = new AnalysisModelMeasure(analysisModel);
			for (int i = 0; i < priorMeas.size(); i++) {
				Long meaId = priorMeas.get(i);
				// Prior measure ids are matched only against the model's ordinary measures; ids
				// not found are skipped.
				Optional<Measure> meaObj = mea.getOrdMeasureList().stream().filter(p -> Objects.equals(p.getId(), meaId)).findFirst();
				if (meaObj.isPresent()) {
					orderMap.put(meaObj.get().getNumber(), count + i);
				}
			}
			modelFields.sort(new Comparator<IDataEntityProperty>() {
				@Override
				public int compare(IDataEntityProperty f1, IDataEntityProperty f2) {
					int index1 = orderMap.getOrDefault(f1.getName(), Integer.MAX_VALUE);
					int index2 = orderMap.getOrDefault(f2.getName(), Integer.MAX_VALUE);
					return Integer.compare(index1, index2);
				}
			});
		} catch (Exception e) {
			// Any failure, including missing priority lists, is only logged, and construction
			// still completes.
			log.error(e);
		}
	}

	public DynamicObject getOrgField() {
		return orgField;
	}

	/**
	 * 引用维度类型和编码，返回来源标识
	 *
	 * @param : number
	 * @return : java.lang.String
	 **/
	public String getDimensionSourceNumber(String number) {
		// A database dimension returns the number of its dimensionsource and an assistant-data
		// dimension returns "bos_assistantdata_detail". Any other type, or an unknown number,
		// returns null.
		DynamicObject dynamicObject = dimensions.get(number);
		if (dynamicObject == null) {
			return null;
		}
		DimensionTypeEnum typeEnum = getDimensionTypeEnum(dynamicObject);
		switch (typeEnum) {
		case DATABASE:
			return dynamicObject.getDynamicObject("dimensionsource").getString("number");
		case ASSISTANTDATA:
			return "bos_assistantdata_detail";
		default:
			return null;
		}
	}


	private DimensionTypeEnum getDimensionTypeEnum(DynamicObject dynamicObject){
		return DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
	}

	public Long getAssistantDataTypeId(String number) {
		DynamicObject dimension = dimensions.get(number);
		if (dimension == null) {
			return null;
		}
		DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
		if (typeEnum == DimensionTypeEnum.ASSISTANTDATA) {
			// The id of the assistant data type is the assistantsource reference of the dimension.
			return dimension.getDynamicObject("assistantsource").getLong("id");
		}
		return null;
	}

	public QFilter getDimExtendQFilter(String number) {
		DynamicObject dimension = dimensions.get(number);
		if (dimension == null) {
			return null;
		}
		DimensionTypeEnum typeEnum = getDimensionTypeEnum(dimension);
		// Database dimensions return the filter prepared in the constructor, which exists only for
		// org, period and account. Assistant-data dimensions get a fresh filter on their group id,
		// and every other case returns null.
		switch (typeEnum) {
			case DATABASE:
				QFilter qFilter = qFilterMap.get(number);
				if (qFilter != null) {
					return qFilter;
				}
				break;
			case ASSISTANTDATA:
				return new QFilter("group", "=", getAssistantDataTypeId(number));
			default:
		}
		return null;
	}

	public DynamicObject getPeriodField() {
		return periodField;
	}

	public DynamicObject getAccountField() {
		return accountField;
	}

	public Object getPeriodTypeId() {
		return periodTypeId;
	}

	public Object getAccountTableId() {
		return accountTableId;
	}

	public Map<String, DynamicObject> getDimensions() {
		return dimensions;
	}

	public Map<String, DynamicObject> getMeasures() {
		return measures;
	}

	public Map<String, IDataEntityProperty> getAllFields() {
		return allFields;
	}

	public IDataEntityProperty getField(String number) {
		// Looks the name up in the summary entity fields and returns null when that entity has no
		// such field.
		return allFields.get(number);
	}

	public List<IDataEntityProperty> getModelFields() {
		return modelFields;
	}

	public Set<String> getMustInputProps() {
		return mustInputProps;
	}

	public void addMustInputProp(String number) {
		// Adds to the same set that getMustInputProps returns, so the addition is visible to
		// everyone holding that set.
		mustInputProps.add(number);
	}
}
