/*
 * Drives a modal export-progress form: on creation it starts a progress bar and hands the
 * deserialized ids to RefreshOnbrdExportService.exportData with this view. Each progress-bar tick
 * then calls onProgress, which reads the download url, progress percentage, error message and
 * finish flag from the page cache and updates the bar and count labels. Progress of 100 or more is
 * held at 99 and sets the finish flag while queuing the download. The next tick sees that flag,
 * stops the bar and closes the form. An error message found in the cache ends the form at once and
 * shows the message on the parent.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl.comfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.candidatesetsalaryappl.refresh.RefreshOnbrdExportService;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Implements ProgresssListener so the progress bar control calls onProgress while the bar runs.
 */
public class RefreshOnbrdExportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    public static final String KEY_TOTAL = "total";
    public static final String KEY_COMPLETE = "complete";
    public static final String KEY_PROGRESS = "progress";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";
    private static final String KEY_INITTIPS = "inittips";
    private static final String IS_FINISH = "isfinish";
    private static final String KEY_PROGRESSDATAS = "progressdatas";

    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // Without this registration the bar would tick without ever reaching onProgress.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // 获取参数
        Label title = (Label) this.getControl(KEY_BILLNAME);
        String text = ResManager.loadKDString("正在导出，完成后将自动下载", "RefreshOnbrdExportingPlugin_3", "swc-hcdm-formplugin");
        title.setText(text);
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        // Reads the serialized id list that ConfirmAndExportPlugin passes under its PARAKEY_IDS
        // key.
        String idStr = (String) parameter.getCustomParam(ConfirmAndExportPlugin.PARAKEY_IDS);
        if (StringUtils.isEmpty(idStr)) {
            getView().getParentView().showErrorNotification(ResManager.loadKDString("无数据下载。", "RefreshOnbrdExportingPlugin_1", "swc-hcdm-formplugin"));
            // sendFormAction pushes the notification just added to the parent view to the client,
            // since this form closes right after.
            getView().sendFormAction(getView().getParentView());
            view.close();
            return;
        }

        // 开启进度条
        this.startBar();

        // The bar is started before the export begins, so ticks can poll the cache while
        // exportData runs for these ids with this view.
        List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(idStr);

        // 开始导出
        RefreshOnbrdExportService.exportData(ids, view);
    }

    @Override
    public void onProgress(ProgressEvent event) {
        // Apart from the finish flag, every value read here comes from the page cache filled
        // outside this class.
        SWCPageCache cache = new SWCPageCache(this.getView());
        String url = (String) cache.get("url", String.class);
        Integer cacheProgress = (Integer) cache.get(KEY_PROGRESS, Integer.class);
        // Before any progress has been cached the bar shows 0.
        int progress = cacheProgress == null ? 0 : cacheProgress;
        boolean isFinish = this.getFinishFlag();
        String errorMsg = (String) cache.get("errorMsg", String.class);
        // A non-blank error message overrides everything: the parent shows it, and the form is
        // treated as finished on this same tick.
        if (!StringUtils.isEmpty(errorMsg)) {
            isFinish = true;
            getView().getParentView().showErrorNotification(errorMsg);
            getView().sendFormAction(getView().getParentView());
        }

        // Closing is deferred to the tick after the finish flag is set, so the download action
        // queued on the earlier tick has been sent first.
        if (isFinish) {
            stopBar();
            getView().close();
        } else {
            // Example: cached progress 100 with a url present reports 99, stores isfinish "1" and
            // adds the download action; the next tick finds the flag, stops the bar and closes the
            // form.
            if (progress >= 100) {
                progress = 99;
                // 完成时下载文件，否则进入到下一次轮询
                cache.put(IS_FINISH, "1");
                // Without a url the flag is still set, so the form closes next tick with nothing
                // downloaded.
                if (StringUtils.isNotBlank(url)) {
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", url);
                }
            }
        }
        // The bar gets the value worked out above on every tick, including the final one.
        event.setProgress(progress);
        this.showExportDetails();
    }

    /**
     * The flag counts as set only when the cached string equals "1".
     */
    private boolean getFinishFlag() {
        SWCPageCache cache = new SWCPageCache(this.getView());
        return SWCStringUtils.equals((String) cache.get(IS_FINISH, String.class), "1");
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * Count labels stay untouched until a total has been cached.
     */
    private void showExportDetails() {
        SWCPageCache paCache = new SWCPageCache(this.getView());
        Integer total = (Integer) paCache.get(KEY_TOTAL, Integer.class);
        if (total == null) {
            return;
        }

        String totalCount = String.valueOf(total);
        if (SWCStringUtils.isEmpty(totalCount)) {
            totalCount = ResManager.loadKDString("未知", "RefreshOnbrdExportingPlugin_2", "swc-hcdm-formplugin");
        }

        String completeCount = String.valueOf(paCache.get(KEY_COMPLETE, Integer.class));
        if (SWCStringUtils.isEmpty(completeCount)) {
            completeCount = ResManager.loadKDString("未知", "RefreshOnbrdExportingPlugin_2", "swc-hcdm-formplugin");
        }

        Label totalLabel = (Label) this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);

        Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);

        // Once counts are shown, the initial tips control is hidden and the progressdatas
        // control's metadata is updated with "gr" set to 1.
        this.getView().setVisible(Boolean.FALSE, KEY_INITTIPS);

        Map<String, Object> notHidden = new HashMap<>();
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
    }
}
