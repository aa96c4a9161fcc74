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
    COMMON_STOP_SIGN("、", "HCDMErrInfoEnum_5"),
    COMMON_COUNTRY_NOT_EXISTS("请先填写国家/地区。", "HCDMErrInfoEnum_6");

    private final String msg;
    private final String resId;

    HCDMErrInfoEnum(String msg, String resId) {
        this.msg = msg;
        this.resId = resId;
    }

    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resId, "swc-hcdm-common");
        return args.length == 0 ? text : String.format(text, args);
    }
}
