/*
 * Shows or hides a tips content panel on a salary standard form, and keeps the current state in
 * the page cache so that each click switches it. Before data binding the panel is expanded. Each
 * "donothing_tips" operation reads the cached flag: "true" collapses the panel, anything else
 * expands it. collapse and expand change the label text, the panel visibility and the cached flag
 * together. Both do nothing when the label control is not found. The tips list given to the base
 * class is empty.
 */
package kd.swc.hcdm.formplugin.salarystandard.tips;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.business.tips.TipsInfo;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.tips.AbstratSetTipsPlugin;

/**
 * @Description 薪酬标准管理-功能介绍表单插件
 */
public class HCDMSetTipsEdit extends AbstratSetTipsPlugin {
    // 多语言资源所属项目
    protected final static String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";
    /**
     * Page-cache key holding "true" or "false" for whether the content panel is shown;
     * collapseSetting reads it, and collapse and expand write it.
     */
    private static final String KEY_TIPS_VISIBLE = "rediskey_tips_visible";
    private static final String AP_TIPS_CONTENT = "tipscontentap";

    /**
     * Label control that acts as the toggle and shows the text of the next action.
     */
    private static final String LAB_VISIBLE = "labvisible";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only "donothing_tips" switches the panel; other operations get just the base class
        // handling.
        switch (operateKey) {
            case "donothing_tips":
                collapseSetting();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Starts with the panel shown and the cached flag set to "true", so the first click
        // collapses it.
        expand();
    }

    /**
     * @Description 收缩设置布局
     **/
    private void collapseSetting() {

        IPageCache pageCache = getPageCache();
        String tipsVisible = pageCache.get(KEY_TIPS_VISIBLE);
        // A missing or non-"true" flag counts as collapsed. Example: the cache holds "true", so
        // collapse writes "false"; the next click reads "false", so expand writes "true".
        if (SWCStringUtils.isNotEmpty(tipsVisible) && Boolean.parseBoolean(tipsVisible)) {
            collapse();
        } else {
            expand();
        }
    }

    /** 收起 */
    public void collapse() {
        // 获取标签控件
        Label labVisible = this.getControl(LAB_VISIBLE);
        // Without the label, the view and the cache are left unchanged, so the cached flag keeps
        // its old value.
        if (labVisible == null) {
            return;
        }
        // 修改标签样式
        labVisible.setText(ResManager.loadKDString("展开", "DisplaySettingTipsEdit_13", SWC_HCDM_FORMPLUGIN));
        // 隐藏设置内容布局
        this.getView().setVisible(Boolean.FALSE, AP_TIPS_CONTENT);

        // Records the new state so that the next toggle picks the opposite action.
        this.getPageCache().put(KEY_TIPS_VISIBLE, Boolean.FALSE.toString());
    }

    /** 展开 */
    public void expand() {
        Label labVisible = this.getControl(LAB_VISIBLE);
        if (SWCObjectUtils.isEmpty(labVisible)) {
            return;
        }
        labVisible.setText(ResManager.loadKDString("收起", "DisplaySettingTipsEdit_14", SWC_HCDM_FORMPLUGIN));
        this.getView().setVisible(Boolean.TRUE, AP_TIPS_CONTENT);

        this.getPageCache().put(KEY_TIPS_VISIBLE, Boolean.TRUE.toString());
    }

    protected List<TipsInfo> getAllTipsInfo() {
        // The base plugin receives no tips entries.
        return Collections.emptyList();
    }

}
