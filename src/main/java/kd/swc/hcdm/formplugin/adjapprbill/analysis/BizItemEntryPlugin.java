/*
 * Runs the form for a business item's value list. It builds the entry grid's columns at runtime
 * and swaps in decimal and date editors. It also shows, hides, titles and sets as required the
 * entry and header fields, based on the header's data type and interval flag. On binding, each
 * row's text "value" is parsed into the typed columns; on each edit of a typed column, the text is
 * rebuilt from them. The decimal scale is shared through the page cache key "scale" so that
 * getEntityType, formatDecimal and the editors agree. A data-type change on a form with rows waits
 * for a confirm dialog, and the old type is cached so Cancel can put it back.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemEntryHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dynamic.control.SWCDecimalEdit;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 业务项目值列表表单插件
 */
public class BizItemEntryPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

    /**
     * 切换数据类型时，弹出确认框的回调类型
     */
    private static final String CALLBACK_CLEAR_ENTRY_DATATYPE = "callback_clear_entry_datatype";
    private static final String CALLBACK_CLEAR_ENTRY_ISINTERVAL = "callback_clear_entry_isinterval";
    /**
     * Page cache key for the data type held before the latest change, stored as a string (empty
     * when the old value was null); confirmCallBack reads it back to restore the type on Cancel.
     */
    private static final String PAGECACHE_KEY_FIELD_TEMP = "pagecache_key_field_temp";

    /**
     * Fills the grid's items through getEntryControl first, then registers this plugin as the
     * grid's data-bind listener.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid control = getEntryControl();
        control.addDataBindListener(this);
    }

    /**
     * Sends the columns built by createEntryMeta to the client under the control id "entryentity".
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        args.getItems().add(createEntryMeta());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // 数值与百分比字段使用自定义的小数控件，日期字段使用日期控件
        if (StringUtils.contains(key, "decimal") || StringUtils.contains(key, "percent")) {
            DecimalEdit decimalEdit = new SWCDecimalEdit();
            decimalEdit.setKey(key);
            decimalEdit.setFieldKey(key);
            decimalEdit.setView(getView());
            decimalEdit.setEntryKey("entryentity");
            decimalEdit.setEntryControlKey("entryentity");
            args.setControl(decimalEdit);
        }
        // Only the exact key "date" matches, so daterange_startdate and daterange_enddate keep the
        // platform's default control; no key can match both this switch and the test above.
        switch (key) {
            case "date":
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey(key);
                dateEdit.setFieldKey(key);
                dateEdit.setView(getView());
                dateEdit.setEntryKey("entryentity");
                dateEdit.setEntryControlKey("entryentity");
                args.setControl(dateEdit);
                break;
            default:
                break;
        }
    }

    /**
     * Hands the form a cloned main entity type with the entry properties registered on it. If
     * clone throws, the method returns without setting a new type, so the original type stays in
     * use.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ignore) {
            // ignore
            return;
        }
        String cachedScale = (String) this.getPageCache().get("scale");
        // The scale comes from the page cache written by beforeBindData or by a "scale" change,
        // e.g. "4" gives 4 and a null or empty value gives 2; a non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        int scale = StringUtils.isEmpty(cachedScale) ? 2 : Integer.parseInt(cachedScale);
        // Properties are always built for NUMBER, non-interval, with the cached scale, whatever
        // data type the record holds.
        List<EntryParamContainer> entryBuildParam = BizItemEntryHelper.createEntryBuildParam(null, DataTypeEnum.NUMBER, false, scale);
        EntryParamContainerBaseHelper.registProp(entryBuildParam, (EntityType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Runs first so the grid's items exist before visibility and captions are set on its
        // fields.
        getEntryControl();
        // 获取数据类型
        DataTypeEnum datatype = DataTypeEnum.getByCode(getModel().getDataEntity().getInt("datatype"));
        // 判断是否是区间
        boolean isInterval = getModel().getDataEntity().getBoolean("isinterval");
        // 根据数据类型设置分录输入字段的可见性
        setEntryFieldVisibleByDataType(datatype, isInterval);
        // Copies each row's stored "value" text into the typed columns, so the editors shown for
        // the current type display the saved data.
        syncToValueField(datatype, isInterval);
        // 刷新value字段的标题
        updateFieldCaption(datatype, isInterval);
        // 数值与百分比类型，精度时必填，文本类型长度必填
        setFieldMustInput(datatype);
        // 设置精度
        String scale = (String) getModel().getDataEntity().getString("scale");
        // Cached for getEntityType and later handlers, which read the scale from the page cache
        // instead of the model.
        getPageCache().put("scale", scale);
        // 刷新小数点精度的显示
        updateFieldPrecisionProp(scale, datatype);
        // 复制功能
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The copy applies only when the custom param "iscopy" is Boolean true; a null or false
        // param skips it.
        Boolean isCopy = (Boolean) formShowParameter.getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            // The pkId of the show parameter is taken as the source record's id; Long.valueOf
            // throws NumberFormatException if its text is not a whole number.
            String pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId().toString();
            Long id = Long.valueOf(pkId);
            copyData(id);
        }
        // 国家地区相关控件的显示或隐藏
        CountryHelper.afterBindDataForCountry(this);
    }

    private void copyData(Long id) {
        // Reads the control strategy of record id from hcdm_bizitem and sets it on the current
        // model, so the copy keeps that field.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_bizitem");
        // 查询原数据的控制策略
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dyn = helper.queryOne("ctrlstrategy", new QFilter[]{qf});
        getModel().setValue("ctrlstrategy", dyn.getString("ctrlstrategy"));
    }

    private EntryGrid getEntryControl() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // A grid that already has more than 3 items is returned untouched, e.g. 4 items pass
        // straight through, while 2 items are cleared and rebuilt.
        if (entryGrid.getItems().size() > 3) {
            return entryGrid;
        }
        entryGrid.getItems().clear();

        // Items are re-added in the order of ALL_ENTRY_FIELDS, and keys with no control on this
        // form are skipped.
        for (String entryField : BizItemEntryHelper.ALL_ENTRY_FIELDS) {
            Control control = this.getControl(entryField);
            if (control != null) {
                entryGrid.getItems().add(control);
            }
        }

        return entryGrid;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the data-type confirm is handled; a null callback id would make this switch on
        // String throw NullPointerException.
        switch (callBackId) {
            // 修改数据类型时
            case CALLBACK_CLEAR_ENTRY_DATATYPE:
                getEntryControl();
                // Yes keeps the new type already in the model: it reapplies must-input, visibility
                // and captions and clears datalength and every entry row. Any other result takes
                // the restore branch.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    boolean isInterval = getModel().getDataEntity().getBoolean("isinterval");
                    DataTypeEnum datatype = DataTypeEnum.getByCode(getModel().getDataEntity().getInt("datatype"));
                    setFieldMustInput(datatype);
                    setEntryFieldVisibleByDataType(datatype, isInterval);
                    clearDataWhenDataTypeChanged();
                    updateFieldCaption(datatype, isInterval);
                } else {
                    // 将数据类型还原
                    String str = (String) this.getPageCache().get(PAGECACHE_KEY_FIELD_TEMP) ;
                    // The old type is written back between beginInit and endInit, so the platform
                    // treats it as initialization rather than a user edit, and the datatype branch
                    // of propertyChanged does not run again and show a second confirm.
                    getModel().beginInit();
                    this.getModel().setValue("datatype", str);
                    this.getView().updateView("datatype");
                    getModel().endInit();

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only "newentry" is acted on: the grid items are rebuilt before the new row is added.
        switch (formOperate.getOperateKey()) {
            case "newentry":
                getEntryControl();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After save, submit or audit, each row now in the model is evicted by its id from the
        // data-entity cache of hcdm_bizitementtobd.
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // 清除分录实体缓存
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hcdm_bizitementtobd");
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(mainEntityType);
                for (DynamicObject dynamicObject : entryEntity) {
                    cacheManager.removeByPrimaryKey(new Object[]{dynamicObject.getLong("id")});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first ChangeData is read; its row index is the row whose "value" text is
        // rewritten below.
        ChangeData changeData = args.getChangeSet()[0];
        // 是否区间
        boolean isInterval = getModel().getDataEntity().getBoolean("isinterval");
        DataTypeEnum datatype = DataTypeEnum.getByCode(getModel().getDataEntity().getInt("datatype"));
        getEntryControl();
        switch (propName) {
            case "datatype":
                // 分录已有数据时，需确认后再清空
                if (this.getModel().getEntryRowCount("entryentity") > 0) {
                    String message = ResManager.loadKDString("切换数据类型，将同步删除值列表信息，确认继续？",
                            "BizItemEntryHelper_07", "swc-hcdm-business");
                    this.getPageCache().put(PAGECACHE_KEY_FIELD_TEMP, changeData.getOldValue() == null ? "" : changeData.getOldValue().toString());
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_CLEAR_ENTRY_DATATYPE, this);
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, listener);
                } else {
                    setFieldMustInput(datatype);
                    setEntryFieldVisibleByDataType(datatype, isInterval);
                    clearDataWhenDataTypeChanged();
                    updateFieldCaption(datatype, isInterval);
                }
                break;
            // Toggling interval changes only field state and precision; existing rows are kept,
            // but their max columns are not filled until the next bind.
            case "isinterval":
                setFieldMustInput(datatype);
                setEntryFieldVisibleByDataType(datatype, isInterval);
                updateFieldCaption(datatype, isInterval);
                // 刷新小数点精度的显示
                updateFieldPrecisionProp(getModel().getDataEntity().getString("scale"), datatype);
                break;
            case "scale":
                // The new scale is cast straight to String and cached before formatDecimal, so
                // getEntityType sees the same value.
                String scaleStr = (String) changeData.getNewValue();
                getPageCache().put("scale", scaleStr);
                // 格式化小数位数
                formatDecimal(scaleStr, datatype, isInterval);
                // 刷新小数点精度
                updateFieldPrecisionProp(getModel().getDataEntity().getString("scale"), datatype);
                break;
            case "daterange_startdate":
            case "daterange_enddate":
                // Either part of a date range rebuilds the row's "value" text from both parts of
                // the same row.
                Date startDate = (Date) changeData.getDataEntity().getDate("daterange_startdate");
                Date endDate = (Date) changeData.getDataEntity().getDate("daterange_enddate");
                this.getModel().setValue("value", BizItemEntryHelper.dateRangeToString(startDate, endDate), changeData.getRowIndex());
                break;
            case "decimal_min":
            case "percent_min":
                // For an interval, the other end's field name comes from
                // getPartOfIntervalName(propName, false), e.g. decimal_min reads its max
                // counterpart, and both ends are joined by decimalRangeToString; otherwise only
                // the single number is formatted.
                if (isInterval) {
                    BigDecimal minValue = (BigDecimal) changeData.getNewValue();
                    BigDecimal maxValue = (BigDecimal) changeData.getDataEntity().getBigDecimal(BizItemEntryHelper.getPartOfIntervalName(propName, false));
                    this.getModel().setValue("value", BizItemEntryHelper.decimalRangeToString(minValue, maxValue), changeData.getRowIndex());
                } else {
                    BigDecimal value = (BigDecimal) changeData.getNewValue();
                    this.getModel().setValue("value", BizItemEntryHelper.decimalToString(value), changeData.getRowIndex());
                }
                break;
            case "decimal_max":
            case "percent_max":
                // A max edit is always joined as a range with its min counterpart, whatever
                // isInterval holds; the max fields are shown only when isInterval is true.
                BigDecimal maxV = (BigDecimal) changeData.getNewValue();
                BigDecimal minV = (BigDecimal) changeData.getDataEntity().getBigDecimal(BizItemEntryHelper.getPartOfIntervalName(propName, true));
                this.getModel().setValue("value", BizItemEntryHelper.decimalRangeToString(minV, maxV), changeData.getRowIndex());
                break;
            case "date":
                // A single date is formatted by dateToString into the row's "value".
                Date date = (Date) changeData.getNewValue();
                this.getModel().setValue("value", BizItemEntryHelper.dateToString(date), changeData.getRowIndex());
                break;
            default:

                break;
        }
        // 国家地区属性改变
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("areatype", null)
                .putErrorInfoEnum("country", null)
                .build();
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    /**
     * 修改小数位数后，更新模型中小数原有数字
     *
     * @param scaleStr
     * @param datatype
     * @param isInterval
     */
    private void formatDecimal(String scaleStr, DataTypeEnum datatype, boolean isInterval) {
        // Only number and percent types are rescaled; any other type returns at once.
        boolean isNumberType = DataTypeEnum.NUMBER == datatype || DataTypeEnum.PERCENT == datatype;
        if (!isNumberType) {
            return;
        }
        int scale = StringUtils.isEmpty(scaleStr) ? 2 : Integer.parseInt(scaleStr);
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // Only the current type's min field, plus its max field for an interval, is rescaled, e.g.
        // PERCENT with interval gives percent_min and percent_max.
        List<String> fields = Lists.newArrayList();
        if (datatype == DataTypeEnum.NUMBER) {
            fields.add("decimal_min");
            if (isInterval) {
                fields.add("decimal_max");
            }
        }
        if (datatype == DataTypeEnum.PERCENT) {
            fields.add("percent_min");
            if (isInterval) {
                fields.add("percent_max");
            }
        }

        for (String field : fields) {
            // The scale is set on each field's DecimalProp of the entry's row type before the
            // stored values are rewritten.
            DecimalProp property = (DecimalProp) (getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperty(field));
            property.setScale(scale);
        }

        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            for(String field : fields) {
                BigDecimal oldValue = row.getBigDecimal(field);
                if(oldValue != null) {
                    // Truncates rather than rounds, then drops trailing zeros, e.g. scale 1 turns
                    // 12.39 into 12.3 and 5.00 into 5. Each setValue goes through the model, so
                    // propertyChanged also rewrites the row's "value" text.
                    getModel().setValue(field, oldValue.setScale(scale, BigDecimal.ROUND_DOWN).stripTrailingZeros(), i);
                }
            }
        }
    }

    /**
     * 数值类型的小数精度刷新
     *
     * @param scaleStr
     * @param datatype
     */
    private void updateFieldPrecisionProp(String scaleStr, DataTypeEnum datatype) {
        // Non-numeric types leave the editors unchanged.
        boolean isNumberType = DataTypeEnum.NUMBER == datatype || DataTypeEnum.PERCENT == datatype;
        if (!isNumberType) {
            return;
        }
        int scale = StringUtils.isEmpty(scaleStr) ? 2 : Integer.parseInt(scaleStr);
        // Both min and max editors get the new scale even when the interval is off, so the hidden
        // max editor stays in step.
        if (DataTypeEnum.NUMBER == datatype) {
            SWCDecimalEdit decimalMin = (SWCDecimalEdit) this.getView().getControl("decimal_min");
            SWCDecimalEdit decimalMax = (SWCDecimalEdit) this.getView().getControl("decimal_max");
            decimalMin.updateScale(scale);
            decimalMax.updateScale(scale);
        } else {
            SWCDecimalEdit percentMin = (SWCDecimalEdit) this.getView().getControl("percent_min");
            SWCDecimalEdit percentMax = (SWCDecimalEdit) this.getView().getControl("percent_max");
            percentMin.updateScale(scale);
            percentMax.updateScale(scale);
        }
    }

    /**
     * 根据数据类型设置对应精度等输入框的必填性
     *
     * @param datatype
     */
    private void setFieldMustInput(DataTypeEnum datatype) {
        FieldEdit precision = (FieldEdit) this.getControl("scale");
        FieldEdit edit = (FieldEdit) this.getControl("datalength");
        // Scale is required only for number and percent, and datalength only for text; a null type
        // clears both.
        boolean isNumberType = DataTypeEnum.NUMBER == datatype || DataTypeEnum.PERCENT == datatype;
        precision.setMustInput(isNumberType);
        edit.setMustInput(DataTypeEnum.TEXT == datatype);
    }

    /**
     * 刷新value字段的标题
     *
     * @param datatype
     */
    private void updateFieldCaption(DataTypeEnum datatype, boolean isInterval) {
        // 刷新value字段的标题
        Map<String, LocaleString> captionMap = new HashMap<>();
        // Only the min column is re-titled: interval uses the minimum caption, otherwise the value
        // caption, and percent adds "(%)". Date and text keep their titles, and a null datatype
        // throws NullPointerException in this enum switch.
        switch (datatype) {
            case NUMBER:
                if (isInterval) {
                    captionMap.put("decimal_min", new LocaleString(BizItemEntryHelper.MIN_CAPTION()));
                } else {
                    captionMap.put("decimal_min", new LocaleString(BizItemEntryHelper.VALUE_CAPTION()));
                }
                break;
            case PERCENT:
                if (isInterval) {
                    captionMap.put("percent_min", new LocaleString(BizItemEntryHelper.MIN_CAPTION() + "(%)"));
                } else {
                    captionMap.put("percent_min", new LocaleString(BizItemEntryHelper.VALUE_CAPTION() + "(%)"));
                }
                break;
            default:
                break;
        }
        // Each key put above is looked up as a control on this form and its caption is set.
        for (Map.Entry<String, LocaleString> entry : captionMap.entrySet()) {
            FieldEdit edit = (FieldEdit) this.getControl(entry.getKey());
            edit.setCaption(entry.getValue());
        }
    }

    private Map<String, Object> createEntryMeta() {
        // 获取实体元数据
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_bizitem", MetaCategory.Entity), MetaCategory.Entity);
        // The model can be null at this stage; then, as with an empty scale, the scale defaults to
        // 2.
        String scaleStr = getModel() == null ? "" : (String) getModel().getDataEntity().getString("scale");
        int scale = StringUtils.isEmpty(scaleStr) ? 2 : Integer.parseInt(scaleStr);
        // 默认初始化时没有scale，按照数字列处理
        EntryAp entryAP = BizItemEntryHelper.createEntryAp(entityMetadata, DataTypeEnum.NUMBER, false, scale);
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        // Only the "columns" part of the control built from the EntryAp is sent, under the grid
        // id.
        mapEntry.put("columns", entryAP.createControl().get("columns"));
        return mapEntry;
    }

    /**
     * 数据类型改变时，将相关分录、字段的数据时清空
     */
    private void clearDataWhenDataTypeChanged() {
        // 长度清空
        this.getModel().setValue("datalength", null);
        // 分录的数据清空
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 根据数据类型，显示对应的value字段（值列表）
     *
     * @param datatype
     */
    private void setEntryFieldVisibleByDataType(DataTypeEnum datatype, boolean isInterval) {
        // 根据数据类型判断，需要进行输入的字段有哪些
        if (datatype == null) {
            // A null type leaves visibility as it is and never reaches getNeedUseFields, whose
            // switch would throw on null.
            return;
        }
        // 获取应该打开的字段
        String[] needUseFields = getNeedUseFields(datatype, isInterval);
        // 打开对应的字段
        this.getView().setVisible(Boolean.TRUE, needUseFields);
        // 隐藏其他字段
        this.getView().setVisible(Boolean.FALSE, BizItemEntryHelper.getEntryFieldNotIn(needUseFields));
    }

    /**
     * Parses each row's text "value" into the typed columns for the current type. A null type, an
     * empty entry or the text type changes nothing.
     */
    private void syncToValueField(DataTypeEnum datatype, boolean isInterval) {
        if(datatype == null) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 如果新建时，分录没有行数据，这边就不进行数据同步
        if (entryEntity.isEmpty()) {
            return;
        }
        switch (datatype) {
            case NUMBER:
                // value 字段与 decimal_min[-decimal_max] 字段数据同步
                for (DynamicObject row : entryEntity) {
                    // stringToDecimalRange with true gives the lower part of the text and with
                    // false the upper part; the max column is filled only for an interval.
                    row.set("decimal_min",
                            BizItemEntryHelper.stringToDecimalRange(row.getString("value"), true));
                    if (isInterval)
                        row.set("decimal_max",
                                BizItemEntryHelper.stringToDecimalRange(row.getString("value"), false));
                }
                break;
            case PERCENT:
                // value 字段与 percent_min[-percent_max] 字段数据同步
                for (DynamicObject row : entryEntity) {
                    row.set("percent_min",
                            BizItemEntryHelper.stringToDecimalRange(row.getString("value"), true));
                    if (isInterval)
                        row.set("percent_max",
                                BizItemEntryHelper.stringToDecimalRange(row.getString("value"), false));
                }
                break;
            case DATE:
                // An interval date fills daterange_startdate and daterange_enddate, and a single
                // date fills date.
                for (DynamicObject row : entryEntity) {
                    // value 字段与 daterange_startdate[-daterange_enddate]|date 字段数据同步
                    if (isInterval) {
                        row.set("daterange_startdate",
                                BizItemEntryHelper.stringToDateRange(row.getString("value"), true));
                        row.set("daterange_enddate",
                                BizItemEntryHelper.stringToDateRange(row.getString("value"), false));
                    } else {
                        row.set("date",
                                BizItemEntryHelper.stringToDate(row.getString("value")));
                    }
                }
                break;
            default:
                break;
        }
        // Writes go straight onto the row objects rather than through getModel().setValue, so no
        // propertyChanged runs; this call then passes the changed rows back to the model's entry
        // cache.
        getModel().updateEntryCache(entryEntity);
    }

    /**
     * 根据数据类型，获取需要打开的字段名称
     *
     * @param datatype
     * @return
     */
    private String[] getNeedUseFields(DataTypeEnum datatype, boolean isInterval) {
        // "valuedescription" is in every list. A date interval opens the "daterange" control
        // rather than its two part fields, text opens "value", and any other type gives null.
        String[] needUseFields = null;
        switch (datatype) {
            case NUMBER:
                needUseFields = isInterval ? new String[]{"decimal_min", "decimal_max", "valuedescription"}
                        : new String[]{"decimal_min", "valuedescription"};
                break;
            case PERCENT:
                needUseFields = isInterval ? new String[]{"percent_min", "percent_max", "valuedescription"}
                        : new String[]{"percent_min", "valuedescription"};
                break;
            case DATE:
                needUseFields = isInterval ? new String[]{"daterange", "valuedescription"} : new String[]{"date", "valuedescription"};
                break;
            case TEXT:
                needUseFields = new String[]{"value", "valuedescription"};
                break;
            default:
                break;
        }
        return needUseFields;
    }
}
