/*
 * Configures a salary-adjustment decision chart and, for the nine-flex chart type, embeds two
 * child forms of the axis data config form: one for the X axis and one for the Y axis. The child
 * page ids are kept in the page cache, and every later call to a child form looks it up from
 * there. Save and submit first run a check operation on both children. After the parent succeeds,
 * both child records are saved with unique entry ids and a link to the parent. Country changes go
 * through CountryHelper, which collects warnings from each axis's business item and can clear
 * those items in the child forms.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.business.country.CountryRefChanged;
import kd.swc.hcdm.business.enums.AdjDecisionGraphType;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @description:调薪决策图配置
 */
public class AdjDecisionConfigPlugin extends AbstractFormPlugin implements CountryRefChanged {

    /**
     * Page-cache key for the page id of the embedded X-axis form; openChildCfgPage writes it and
     * getAxisPage reads it.
     */
    private static final String KEY_XAXIS_PAGE = "xaxis_page";

    /**
     * Page-cache key for the page id of the embedded Y-axis form, used the same way as the X key.
     */
    private static final String KEY_YAXIS_PAGE = "yaxis_page";

    /**
     * 跳转到9宫格的ID
     */
    public static final String KEY_XAXIS_PAGE_ID = "xaxisPageId";

    /**
     * Custom-parameter key that passes the cached Y-axis page id to the chart preview, paired with
     * KEY_XAXIS_PAGE_ID.
     */
    public static final String KEY_YAXIS_PAGE_ID = "yaxisPageId";

    /**
     * Custom-parameter key telling each child form which axis it edits: 1 for X and 2 for Y. These
     * are the same codes matched against the stored axis field in openChildCfgPage.
     */
    public static final String KEY_AXIS_ID = "axis_id";

    /**
     * 预览
     */
    private static final String KEY_PREVIEW = "preview";



    /**
     * Custom-parameter key passing the parent's create-org id to both child forms, as a string.
     */
    public static final String KEY_CREATEORG_ID = "createOrgId";


    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save and submit are intercepted here. Both are cancelled when either child's check
        // operation fails.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit": {
                //先调用子界面校验
                boolean passed = invokeChildCfgOperate("donothing_checkdata");
                //如果 passed == false 并且操作码等于保存/提交 则不继续调用
                args.setCancel(!passed);

                // The add-new marker is set even if the operation was just cancelled.
                // afterDoOperation reads it to choose between reopening the child pages and
                // refreshing them.
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    //标记新增状态
                    source.getOption().setVariableValue("AddNeWStatusBeforeOperate", OperationStatus.ADDNEW.name());
                }
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                //操作成功需要处理子界面数据，刷新源头
                if (result.isSuccess() && getAxisPage(KEY_XAXIS_PAGE) != null && getAxisPage(KEY_YAXIS_PAGE) != null) {
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_axisdataconfig");
                    //获取子界面model
                    DynamicObject xEntity = getAxisPage(KEY_XAXIS_PAGE).getModel().getDataEntity(true);
                    DynamicObject yEntity = getAxisPage(KEY_YAXIS_PAGE).getModel().getDataEntity(true);
                    DynamicObject[] axisObjs = {xEntity, yEntity};
                    //检查entryId是否重复,否则重新生成新的Id
                    checkAndResetEntryId(axisObjs);
                    //重置父界面Id
                    resetCfgId(axisObjs);
                    // Both axis records are saved in one call, only after their entry ids are
                    // unique and both point at the parent.
                    serviceHelper.save(axisObjs);

                    // A record that was new before the save gets its child pages reopened, so the
                    // lookup by the now-saved parent id finds the stored axis rows. An existing
                    // record only refreshes its children.
                    if (source.getOption().containsVariable("AddNeWStatusBeforeOperate")) {
                        AdjDecisionGraphType chartType = AdjDecisionGraphType.getByCode(this.getModel().getDataEntity().getInt("charttype"));
                        openChildCfgPage(chartType);
                    } else {
                        invokeChildCfgOperate("refresh");
                    }
                }
                break;
            case "unsubmit":
            case "unaudit":
                // The children are refreshed after a status-changing operation so they reload
                // alongside the parent.
                invokeChildCfgOperate("refresh");
                break;
            case "donothing_preview":
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("1090px");
                styleCss.setHeight("420px");
                openStyle.setInlineStyleCss(styleCss);
                Map<String, Object> customParams = Maps.newHashMap();
                // The preview receives the page ids of both embedded axis forms taken from the
                // page cache, not the ids of saved axis records.
                customParams.put(KEY_XAXIS_PAGE_ID, getPageCache().get(KEY_XAXIS_PAGE));
                customParams.put(KEY_YAXIS_PAGE_ID, getPageCache().get(KEY_YAXIS_PAGE));
                // 调薪融合决策图表
                AdjApprovalGridHelper.showNineGridChart(this.getView(),this.getView().getPageId(), ShowType.InContainer, AdjNineGridSourceEnum.ADJDECISIONCONFIG.getCode(),
                        customParams, openStyle);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // This policy handles country field changes. confirmCallBack builds a separate policy that
        // also marks bizitem for clearing.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .delAfterConfirm(true)
                .build();
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    /**
     * 修改ID
     */
    private void resetCfgId(DynamicObject[] axisObjs) {
        //重置调薪辅助决策配置的id
        for (DynamicObject entity : axisObjs) {
            // Only axis records with no parent link are set. On the first save of a new
            // configuration, both children get the parent's primary key.
            if (entity.get("adjsalauxdcsncfg") == null) {
                entity.set("adjsalauxdcsncfg", this.getModel().getDataEntity().getPkValue());
            }
        }
    }

    /**
     * 判断配置数据的Id是否有重复，如果有重复就重新生成
     */
    private void checkAndResetEntryId(DynamicObject[] axisObjs) {
        // The set keeps distinct entry ids across both axis records, while rowNum counts every
        // row. Their difference is the number of rows to renumber.
        HashSet<Long> pks = new HashSet<>();
        int rowNum = 0;
        for (DynamicObject axisObj : axisObjs) {
            DynamicObjectCollection entryRows = axisObj.getDynamicObjectCollection("entryentity");
            rowNum += entryRows.size();
            for (DynamicObject row : entryRows) {
                pks.add((Long) row.getPkValue());
            }
        }
        // Example: X rows have ids 5 and 6, Y rows have 6 and 7. That gives rowNum 4, a set size
        // of 3 and a repeatCount of 1.
        int repeatCount = rowNum - pks.size();
        //如果Id有重复，则重新生成
        if (repeatCount > 0) {
            ORM orm = ORM.create();
            HashSet<Long> unRepeatPks = new HashSet<>();
            // Exactly repeatCount fresh ids are fetched, one for each row the pass below replaces.
            long[] newEntryIds = orm.genLongIds("hcdm_axisdataconfig", repeatCount);
            int appliedIdIndex = -1;
            for (DynamicObject axisObj : axisObjs) {
                DynamicObjectCollection entryRows = axisObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryRows) {
                    Object pkValue = row.getPkValue();
                    // The first row with an id keeps it, and each later row with the same id takes
                    // the next fresh id. In the example, X keeps 6 and Y's 6 becomes
                    // newEntryIds[0].
                    if (!unRepeatPks.add((Long) pkValue)) {
                        appliedIdIndex += 1;
                        row.set("id", newEntryIds[appliedIdIndex]);
                    }
                }
            }
        }
    }

    /**
     * Runs one operation on the X child and then the Y child, and returns true when both succeed
     * or either view is missing. A null result counts as success.
     */
    private boolean invokeChildCfgOperate(String operate) {
        IFormView xaxisPageView = getAxisPage(KEY_XAXIS_PAGE);
        IFormView yaxisPageView = getAxisPage(KEY_YAXIS_PAGE);
        if (xaxisPageView == null || yaxisPageView == null) {
            return true;
        }
        // The Y child is invoked even when X fails, so one notification can report both errors.
        // Each error is prefixed with that child's caption and separated by CRLF.
        OperationResult xResult = xaxisPageView.invokeOperation(operate);
        //将子界面的页面缓存、请求数据、关闭栈信息同步到父界面
        this.getView().sendFormAction(xaxisPageView);
        OperationResult yResult = yaxisPageView.invokeOperation(operate);
        this.getView().sendFormAction(yaxisPageView);

        boolean passed = (xResult == null || xResult.isSuccess()) && (yResult == null || yResult.isSuccess());
        final StringJoiner messageJoin = new StringJoiner("\r\n");

        if (xResult != null && !xResult.isSuccess()) {
            messageJoin.add(xaxisPageView.getFormShowParameter().getCaption() + xResult.getMessage());
        }

        if (yResult != null && !yResult.isSuccess()) {
            messageJoin.add(yaxisPageView.getFormShowParameter().getCaption() + yResult.getMessage());
        }
        if (!passed) {
            this.getView().showErrorNotification(messageJoin.toString());
        }

        return passed;
    }

    /**
     * Resolves a child view from the page id cached under key, so it depends on openChildCfgPage
     * having stored that id.
     */
    private IFormView getAxisPage(String key) {
        String xaxisPage = getPageCache().get(key);
        IFormView xaxisPageView = this.getView().getView(xaxisPage);
        return xaxisPageView;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The child pages are opened before each data bind, so they appear whenever the form
        // loads, but only for the nine-flex chart type.
        AdjDecisionGraphType chartType = AdjDecisionGraphType.getByCode(this.getModel().getDataEntity().getInt("charttype"));
        openChildCfgPage(chartType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Used after the user answers the country-change confirmation; bizitem is flagged for
        // clearing.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .putClearPolicy("bizitem", true)
                .build();
        CountryHelper.confirmCallBackForCountry(this, messageBoxClosedEvent, countryPolicy);
    }

    private void openChildCfgPage(AdjDecisionGraphType chartType) {
        // Other chart types embed no axis forms, leave the cache keys unset, and make
        // invokeChildCfgOperate return true.
        if (chartType != AdjDecisionGraphType.NINE_FLEX) {
            return;
        }
        Long xId = null;
        Long yId = null;
        // A primary key that is not positive skips the database lookup, so both child forms open
        // with a null pk.
        Long configId = (Long) this.getModel().getDataEntity().getPkValue();
        if (configId > 0) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_axisdataconfig");
            DynamicObject[] db = serviceHelper.query("id,axis,adjsalauxdcsncfg", new QFilter[]{new QFilter("adjsalauxdcsncfg", "=", configId)});
            // Stored axis data must be either absent or exactly one pair. One row or three rows
            // throw, while zero rows leave both ids null.
            if (db.length > 0 && db.length != 2) {
                throw new KDBizException("axis data has error");
            }
            for (DynamicObject object : db) {
                // Axis codes 1 and 2 match the KEY_AXIS_ID values sent to the X and Y child forms.
                int axis = object.getInt("axis");
                if (axis == 1) {
                    xId = (Long) object.getPkValue();
                }
                if (axis == 2) {
                    yId = (Long) object.getPkValue();
                }
            }
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long createOrgId = dataEntity.getLong("createorg.id");
        String xCaption = ResManager.loadKDString("X轴配置", "AdjDecisionConfigPlugin_0", "swc-hcdm-formplugin");
        String yCaption = ResManager.loadKDString("Y轴配置", "AdjDecisionConfigPlugin_1", "swc-hcdm-formplugin");
        //打开xy轴设置页面
        BaseShowParameter xFormShowParameter = new BaseShowParameter();
        xFormShowParameter.setPkId(xId);
        // Each child opens in the parent's status, so it is in the same add, edit or view mode.
        xFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        xFormShowParameter.setFormId("hcdm_axisdataconfig");
        xFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Each child form is placed in its own container panel, xpanel for X and ypanel for Y.
        xFormShowParameter.getOpenStyle().setTargetKey("xpanel");
        xFormShowParameter.setCustomParam(KEY_AXIS_ID, 1);
        xFormShowParameter.setCustomParam(KEY_CREATEORG_ID, String.valueOf(createOrgId));
        xFormShowParameter.setCaption(xCaption);
        BaseShowParameter yFormShowParameter = new BaseShowParameter();
        yFormShowParameter.setPkId(yId);
        yFormShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        yFormShowParameter.setFormId("hcdm_axisdataconfig");
        yFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        yFormShowParameter.getOpenStyle().setTargetKey("ypanel");
        yFormShowParameter.setCustomParam(KEY_AXIS_ID, 2);
        yFormShowParameter.setCustomParam(KEY_CREATEORG_ID, String.valueOf(createOrgId));
        yFormShowParameter.setCaption(yCaption);

        this.getView().showForm(xFormShowParameter);
        this.getView().showForm(yFormShowParameter);
        // The page ids are cached after showForm. getAxisPage, the preview and the country
        // handling all rely on these entries.
        getPageCache().put(KEY_XAXIS_PAGE, xFormShowParameter.getPageId());
        getPageCache().put(KEY_YAXIS_PAGE, yFormShowParameter.getPageId());
    }



    /**
     * Builds the country-change warning. For each open axis page, CountryHelper records whether
     * that axis's business item is affected, under an X-specific or Y-specific message. The
     * LinkedHashMap keeps X before Y.
     */
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        //记录归属环境改变后提示信息<异常枚举类,拼接信息>: 这是个有序map
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = new LinkedHashMap<>(16);
        //获取归属国家信息
        long countryId = this.getModel().getDataEntity(true).getLong("country.id");
        // 收集X、Y轴业务项的提示信息
        List<String> xyAxis = Arrays.asList(KEY_XAXIS_PAGE, KEY_YAXIS_PAGE);
        for (String xyAxi : xyAxis) {
            IFormView axisPageView = CountryHelper.getSubPageView(getPageCache().get(xyAxi));
            if (axisPageView != null) {
                // The X key picks the X-axis business-item message; any other key picks the Y-axis
                // one.
                HCDMErrInfoEnum hcdmErrInfoEnum = KEY_XAXIS_PAGE.equals(xyAxi) ? HCDMErrInfoEnum.ADJ_DC_CFG_X_AXIS_BIZ_ITEM_CONFIRM : HCDMErrInfoEnum.ADJ_DC_CFG_Y_AXIS_BIZ_ITEM_CONFIRM;
                CountryHelper.setErrMsgMap(countryId, errMsgMap, axisPageView.getModel().getDataEntity(true).getDynamicObject("bizitem"), false, hcdmErrInfoEnum);
            }
        }

        // 生成提示信息
        StringJoiner lastErrMsgSj = new StringJoiner("");
        StringJoiner errMsgSj = new StringJoiner(HCDMErrInfoEnum.COMMON_STOP_SIGN.getMsg());

        // Only messages whose joiner collected text are joined, using the common stop sign as
        // separator.
        errMsgMap.entrySet().stream()
                .filter(entry -> entry.getValue().length() > 0)
                .forEach(entry -> errMsgSj.add(entry.getKey().getMsg()));
        // When neither axis is affected, an empty joiner is returned; otherwise the joined
        // messages are wrapped in the XY-axis country confirmation text.
        if (errMsgSj.length() > 0) {
            lastErrMsgSj.add(HCDMErrInfoEnum.ADJ_DC_CFG_XY_AXIS_COUNTRY_CONFIRM.getMsg(errMsgSj.toString()));
        }
        return lastErrMsgSj;
    }

    /**
     * Clears the business item on both axis forms through a child operation. The children's result
     * is not checked and true is always returned.
     */
    public boolean clearCountryRefData() {
        // 调用子单据业务操作，清空业务项（X、Y轴）
        invokeChildCfgOperate("donothing_clear_biz_item");
        return true;
    }

}
