/*
 * Each constant pairs a default Chinese message with a resource id. getMsg loads the localized
 * text from the swc-hcdm-common resources and then fills in any placeholders with the arguments.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the compensation module; a message with %s takes its arguments in getMsg.
 */
public enum HCDMErrInfoEnum {
    COMMON_CLEAR_COUNTRY_CONFIRM("修改国家/地区后，以下与原国家/地区相关的数据将被清空，是否继续？", "HCDMErrInfoEnum_0"),
    COMMON_SAL_STRUCTURE("薪酬结构：%s", "HCDMErrInfoEnum_1"),
    COMMON_SAL_STANDARD("薪酬标准表：%s", "HCDMErrInfoEnum_2"),
    SCM_ENTITY_SET("%s", "HCDMErrInfoEnum_3"),
    SCM_ENTITY_CLEAR_CONFIRM("体系设置：%s下所有数据。", "HCDMErrInfoEnum_4"),
    /**
     * A separator for joining names, not a message; it is read with no arguments.
     */
    COMMON_STOP_SIGN("、", "HCDMErrInfoEnum_5"),
    COMMON_COUNTRY_NOT_EXISTS("请先填写国家/地区。", "HCDMErrInfoEnum_6"),
    COMMON_CLEAR_AREA_TYPE_CONFIRM("修改适用范围后，以下与原适用范围相关的数据将被清空，是否继续？", "HCDMErrInfoEnum_7"),
    COMMON_SAL_ADJ_ITEM("定调薪项目：%s", "HCDMErrInfoEnum_8"),
    COMMON_BIZ_ITEM("业务项目：%s", "HCDMErrInfoEnum_9"),
    COMMON_ADJ_DC_CFG("定调薪决策面板：%s", "HCDMErrInfoEnum_10"),
    COMMON_ADJ_CFM_TMPL("事后确认模板：%s", "HCDMErrInfoEnum_11"),
    ADJ_DC_CFG_X_AXIS_BIZ_ITEM_CONFIRM("X轴业务项目", "HCDMErrInfoEnum_12"),
    ADJ_DC_CFG_Y_AXIS_BIZ_ITEM_CONFIRM("Y轴业务项目", "HCDMErrInfoEnum_13"),
    ADJ_DC_CFG_XY_AXIS_COUNTRY_CONFIRM("坐标轴设置：%s下所有数据。", "HCDMErrInfoEnum_14"),
    COMMON_CAND_ADJ_APPR_BILL("候选人定薪申请单", "HCDMErrInfoEnum_15"),
    /**
     * Uses positional placeholders: the first argument is the count and the second the entity
     * name. For example, getMsg(3, "records") yields 确认删除选中的3条records吗？.
     */
    COMMON_LIST_DELETE_ENTITY_CONFIRM("确认删除选中的%1$s条%2$s吗？", "HCDMErrInfoEnum_16"),
    COMMON_DELETE_SUCCESSFULLY("删除成功。", "HCDMErrInfoEnum_17"),
    CANDIDATE_SET_SALARY_APPL_BILL_NO_NOT_EXISTS("候选人定薪申请单不存在。", "HCDMErrInfoEnum_18"),
    COMMON_WITHOUT_VIEW_PERMISSION("无“%s”的查看权限，请联系管理员。", "HCDMErrInfoEnum_19");

    private final String msg;
    private final String resId;

    HCDMErrInfoEnum(String msg, String resId) {
        this.msg = msg;
        this.resId = resId;
    }

    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resId, "swc-hcdm-common");
        // Without arguments the text is returned unformatted, so a %s message keeps its literal
        // placeholder. Extra arguments to a message with no placeholder are ignored by
        // String.format.
        return args.length == 0 ? text : String.format(text, args);
    }
}
