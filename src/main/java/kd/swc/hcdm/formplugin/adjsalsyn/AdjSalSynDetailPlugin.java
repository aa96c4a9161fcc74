/*
 * Builds a read-only detail view of one salary adjustment sync record, with extra text fields
 * defined at runtime. loadCustomControlMetas reads the record named by the "pkid" show parameter.
 * It turns each fieldentry row of the record's sync setting into a "basisfield_" key and stores
 * that map as JSON in the "headMap" show parameter. getEntityType and beforeBindData read the map
 * back, so they depend on it being set first: one registers a non-persisted text property per key,
 * the other adds matching controls to "valuepanelap" and fills them from the "fieldmappingvalue"
 * JSON. afterBindData copies header values into a new row of "entryentity".
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.control.SWCFlexPanelAp;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AdjSalSynDetailPlugin extends AbstractBasePlugIn {

	private static Log logger = LogFactory.getLog(AdjSalSynDetailPlugin.class);

	/**
	 * Prefix that turns a salary adjustment field number into a dynamic key; for example, number
	 * "F01" gives "basisfield_F01". The same key names the entity property, the control and the
	 * model value.
	 */
	private static final String FIELD_PREFIX = "basisfield_";

	/**
	 * Copies the position's admin org and the linked adjustment record's reason into their own
	 * header fields, refreshing each control, then rounds the amount and appends the summary row.
	 * Precondition: adjfile is read without a null check, so it must be set.
	 */
	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject adjSalarySynSet = (DynamicObject) dataEntity.get("adjsalarysynset");
		DynamicObject bizItem = (DynamicObject) dataEntity.get("bizitem");
		DynamicObject salaryStdItem = (DynamicObject) dataEntity.get("salarystditem");
		DynamicObject adjFile = (DynamicObject) dataEntity.get("adjfile");
		Date bsed = dataEntity.getDate("bsed");
		DynamicObject frequency = dataEntity.getDynamicObject("frequency");
		DynamicObject currency = dataEntity.getDynamicObject("currency");
		BigDecimal amount = dataEntity.getBigDecimal("amount");
		String isSend = dataEntity.getString("issend");
		String remark = dataEntity.getString("remark");
		String salaryType = adjFile.getString("salaystructure.name");
		DynamicObject adminOrg = dataEntity.getDynamicObject("depemp.adminorg");
		dataEntity.set("adminorg", adminOrg);
		this.getView().updateView("adminorg");

		DynamicObject salaryAdjRsn = dataEntity.getDynamicObject("salaryadjrecord.salaryadjrsn");
		dataEntity.set("salaryadjustrsn", salaryAdjRsn);
		this.getView().updateView("salaryadjustrsn");

		// Without a currency the stored amount is passed on unchanged.
		if (currency != null) {
			int amountPercision = currency.getInt("amtprecision");
			// 按币别进行小数精度设置
			amount = AdjSalarySynHelper.formatByCurrency(amountPercision, amount);
		}

		// Each call appends a new entry row, so the grid gets one row every time data is bound.
		setAdjSalSynDetailEntryInfo(adjSalarySynSet, bizItem, salaryStdItem, bsed, frequency, currency, amount, isSend,
				remark, salaryType);

	}

	/**
	 * Loads the sync record whose key is the "pkid" show parameter, which must be a Long, and
	 * builds headMap from its setting's field rows. For example, a row with salaryadjfield number
	 * "F01", name "Grade" and bizitemprop id "123" yields "basisfield_F01" -> ["123", "Grade"].
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		FormShowParameter formShowParam = (FormShowParameter) args.getSource();
		// 当前form的主键ID
		Long pkId = (Long) formShowParam.getCustomParam("pkid");

		SWCDataServiceHelper adjSalSynHelper = new SWCDataServiceHelper("hcdm_adjsalsyn");
		// 定调薪数据集成单据
		DynamicObject dynamicObject = adjSalSynHelper.queryOne(
				"adjsalarysynset,adjsalarysynset.salaryadjfield,adjsalarysynset.fieldentry.salaryadjfield,adjsalarysynset.fieldentry.bizitemprop",
				pkId);
		// When no record matches, an empty map is still stored, so getHeadMap later finds valid
		// JSON and no dynamic fields are registered or drawn.
		if (SWCObjectUtils.isEmpty(dynamicObject)) {
			formShowParam.setCustomParam("headMap",
					SerializationUtils.toJsonString(new HashMap<String, List<String>>()));
			return;
		}
		DynamicObject adjSalarySynSetDy = dynamicObject.getDynamicObject("adjsalarysynset");
		// key:字段前缀+定调薪字段编码 value:业务项目属性id、定调薪字段名称
		Map<String, List<String>> headMap = Maps.newHashMapWithExpectedSize(16);
		if (!SWCObjectUtils.isEmpty(adjSalarySynSetDy)) {
			// 单据体fieldentry
			DynamicObjectCollection fieldEntry = adjSalarySynSetDy.getDynamicObjectCollection("fieldentry");
			// Missing or empty field rows leave the map empty; for duplicate field numbers only
			// the last row is kept.
			if (fieldEntry != null && !fieldEntry.isEmpty()) {
				for (DynamicObject field : fieldEntry) {
					headMap.put(FIELD_PREFIX + field.getString("salaryadjfield.number"),
							new ArrayList<>(Arrays.asList(field.getString("bizitemprop.id"),
									field.getString("salaryadjfield.name"))));
				}
			}

		}

		// The generated field controls are sent as the items of the existing "valuepanelap"
		// container, identified by its id, so they appear inside that panel.
		Map<String, Object> basisFieldHeadApMapHead = new HashMap<>();
		FlexPanelAp headPanelAp = createDynamicBasisFieldAp(headMap);
		basisFieldHeadApMapHead.put("id", "valuepanelap");
		basisFieldHeadApMapHead.put("items", headPanelAp.createControl().get("items"));
		args.getItems().add(basisFieldHeadApMapHead);
		// Saved to the show parameter so getEntityType and beforeBindData, which read it through
		// the view, rebuild the same keys.
		formShowParam.setCustomParam("headMap", SerializationUtils.toJsonString(headMap));
	}

	/**
	 * Builds one text field control, keyed by the dynamic property name and labelled with the
	 * adjustment field name. Locking it in every form state makes it display-only.
	 */
	private FieldAp createDynamicBasisFieldAp(String id, String name) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setKey(id);
		// 显示文本
		fieldAp.setName(new LocaleString(name));
		// 值变化即回传服务端
		fieldAp.setFireUpdEvt(true);
		// 表单新建，编辑，查看，提交，审批状态都锁定，不允许修改
		fieldAp.setLock("new,edit,view,submit,audit");
		TextField textField = new TextField();
		fieldAp.setField(textField);
		return fieldAp;
	}

	/**
	 * Clones the original entity type so the dynamic properties are added to this form's copy
	 * only. A failed clone is logged and rethrown as KDException, which stops the form from
	 * loading.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		super.getEntityType(args);
		MainEntityType oldMainType = args.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			logger.error("AdjSalSynDetailPlugin getEntityType clone failed", exp);
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
					new Object[0]);
		}

		registDynamicProps(newMainType);
		args.setNewEntityType(newMainType);
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);
		String key = args.getKey();
		logger.info("onGetControl key：{}", key);
	}

	/**
	 * Builds the panel controls again from the same headMap, adds them to "valuepanelap" and
	 * indexes them with createControlIndex, so the view can find them by key when values are set
	 * or fields are hidden.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		Map<String, List<String>> headMap = getHeadMap();

		FlexPanelAp headPanelAp = createDynamicBasisFieldAp(headMap);
		Container basisFieldPanel = getView().getControl("valuepanelap");
		basisFieldPanel.getItems().addAll(((Container) headPanelAp.buildRuntimeControl()).getItems());
		getView().createControlIndex(basisFieldPanel.getItems());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A null "enablerange" value, or the value "3", blocks every operation on this form.
		Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
		// 参数为空或未启用时提示并取消操作
		if ((obj == null || SWCStringUtils.equals("3", obj.toString()))) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString(
									"“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。",
									"AdjSalSyn_0", "swc-hcdm-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	/**
	 * For each headMap entry it creates a field control. When a model is present, the control is
	 * added only if propValueMap holds a non-empty value for the entry's bizitemprop id; that
	 * value is also written to the model. Otherwise the control is hidden. Without a model, every
	 * control is added. Example: entry "basisfield_F01" -> ["123", "Grade"] with propValueMap
	 * {"123": "A"} sets basisfield_F01 to "A" and adds the control.
	 */
	private FlexPanelAp createDynamicBasisFieldAp(Map<String, List<String>> headMap) {
		FlexPanelAp headPanelAp = new SWCFlexPanelAp.Builder("basisFieldHeadAp").build();
		Map<String, Object> propValueMap = getPropValueMap();
		// Cleared only in the branch with a model, once any field has a value.
		boolean iaAllNotData = true;
		for (Map.Entry<String, List<String>> entry : headMap.entrySet()) {
			FieldAp fieldAp = createDynamicBasisFieldAp(entry.getKey(), entry.getValue().get(1));
			if (getModel() != null) {
				logger.info("AdjSalSynDetailPlugin createDynamicBasisFieldAp");
				// 有值的字段才显示
				if (!SWCObjectUtils.isEmpty(propValueMap.get(entry.getValue().get(0)))) {
					logger.info("AdjSalSynDetailPlugin createDynamicBasisFieldAp Value ：{}",
							propValueMap.get(entry.getValue().get(0)));
					getModel().setValue(entry.getKey(), propValueMap.get(entry.getValue().get(0)));
					headPanelAp.getItems().add(fieldAp);
					iaAllNotData = false;
				} else {
					// 隐藏无值的字段
					getView().setVisible(Boolean.FALSE, new String[] { entry.getKey() });
					getView().updateView(entry.getKey());
				}
			} else {
				headPanelAp.getItems().add(fieldAp);
			}
		}
		if (getView() != null && iaAllNotData) {
			// 所有字段都无值时隐藏标签
			getView().setVisible(Boolean.FALSE, new String[] { "labelap" });
		}
		return headPanelAp;
	}

	/**
	 * Parses the "fieldmappingvalue" text as JSON and indexes its "propdatalist" entries by
	 * bizitempropid. A null model, empty text, empty object or missing list yields an empty map,
	 * which hides all dynamic fields. Keys pass through String.valueOf so a numeric id from JSON
	 * matches the string id held in headMap. For duplicate ids the last entry wins.
	 */
	private Map<String, Object> getPropValueMap() {
		Map<String, Object> propValueMap = Maps.newHashMapWithExpectedSize(16);
		if (getModel() != null) {
			String fieldMappingValue = getModel().getDataEntity().getString("fieldmappingvalue");
			logger.info("AdjSalSynDetailPlugin.createDynamicBasisFieldAp 内容：{}", fieldMappingValue);

			if (!SWCStringUtils.isEmpty(fieldMappingValue)) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> extraValue = SerializationUtils.fromJsonString(fieldMappingValue,
						HashMap.class);
				if (!SWCObjectUtils.isEmpty(extraValue)) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> propValues = (List<Map<String, Object>>) extraValue.get("propdatalist");
					if (!SWCListUtils.isEmpty(propValues)) {
						for (Map<String, Object> propValue : propValues) {
							// key:字段属性id value:字段的值
							propValueMap.put(String.valueOf(propValue.get("bizitempropid")),
									propValue.get("propvalue"));
						}
					}
				}
			}
		}
		return propValueMap;
	}

	/**
	 * Registers one text property per headMap key on the cloned type. setDbIgnore keeps these
	 * values out of the database, so they exist only in the page model.
	 */
	private void registDynamicProps(MainEntityType newMainType) {
		Map<String, List<String>> headMap = getHeadMap();
		if (headMap != null) {
			for (Map.Entry<String, List<String>> entry : headMap.entrySet()) {
				TextProp textProp = new TextProp();
				textProp.setName(entry.getKey());
				textProp.setDbIgnore(true);
				textProp.setAlias("");
				newMainType.registerSimpleProperty(textProp);
			}
		}
	}

	/**
	 * Precondition: the "headMap" show parameter must already be set, as loadCustomControlMetas
	 * does. Calling toString on a missing parameter throws NullPointerException. Each value is a
	 * two-item list: the bizitemprop id, then the field name.
	 */
	private Map<String, List<String>> getHeadMap() {
		String headMapStr = this.getView().getFormShowParameter().getCustomParam("headMap").toString();
		Map<String, List<String>> headMap = SerializationUtils.fromJsonString(headMapStr, Map.class);
		return headMap;
	}

	/**
	 * 填充定调薪数据集成明细分录
	 */
	private void setAdjSalSynDetailEntryInfo(DynamicObject adjSalarySynSet, DynamicObject bizItem,
			DynamicObject salaryStdItem, Date bsed, DynamicObject frequency, DynamicObject currency, BigDecimal amount,
			String isSend, String remark, String salaryType) {

		// A null bizItem, salaryStdItem or frequency leaves the matching column empty instead of
		// failing.
		String bizItemName = (null == bizItem) ? null : bizItem.getString("name");
		String bizItemNumber = (null == bizItem) ? null : bizItem.getString("number");

		String salaryStdItemNumber = (null == salaryStdItem) ? null : salaryStdItem.getString("number");
		String salaryStdItemName = (null == salaryStdItem) ? null : salaryStdItem.getString("name");
		String frequencyName = (null == frequency) ? null : ((DynamicObject) frequency).getString("name");

		DynamicObjectCollection synDetailEntry = getModel().getDataEntity()
				.getDynamicObjectCollection("entryentity");
		DynamicObject synDetailEntryObj = synDetailEntry.addNew();

		synDetailEntryObj.set("bizdatatmplnumber", bizItemNumber);
		synDetailEntryObj.set("bizdatatmplname", bizItemName);
		synDetailEntryObj.set("salarystditemnumber", salaryStdItemNumber);
		synDetailEntryObj.set("salarystditemname", salaryStdItemName);
		synDetailEntryObj.set("frequency_view", frequencyName);
		// The currency object itself is stored, not its name, unlike the other view columns.
		synDetailEntryObj.set("currency_view", currency);
		synDetailEntryObj.set("FINALAMOUNT", amount);
		synDetailEntryObj.set("effectivedate", bsed);
		synDetailEntryObj.set("salarytype", salaryType);
		synDetailEntryObj.set("issendentry", isSend);
		synDetailEntryObj.set("remarkentry", remark);
		// Syncs the model's entry cache with the row added directly to the data entity, then
		// refreshes the grid.
		getModel().updateEntryCache(synDetailEntry);
		getView().updateView("entryentity");
	}
}
