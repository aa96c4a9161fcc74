/*
 * Drives the adjustment detail import progress dialog. Each read fetches the AdjBillEntryImpConfig
 * stored in the app cache under TaskProgress_{taskId} and deserializes it from Base64, then
 * renders the total, waiting, success and failed counts, the elapsed time and the percentage. If
 * the dialog is opened for a finished task (isTaskEnd is "true"), it shows the finished panel
 * straight away. Otherwise it starts the progress bar, whose onProgress callbacks re-read the
 * cache until the percentage reaches 100. At that point the bar stops, the panels switch, any
 * exception text is shown and a completion mark is put in the page cache. Closing the dialog also
 * closes an import start parent form.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 调整明细导入进度条
 */
public class AdjBillEntryImpProgressPlugin extends AbstractBasePlugIn implements ProgresssListener {

    private static Log log = LogFactory.getLog(AdjBillEntryImpProgressPlugin.class);

    private static final String KEY_TOTAL_LABEL = "totallabel";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String FAIL_DETAIL_HYPER = "faildetailhyper";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";
    private static final String KEY_TASKID = "taskId";
    /**
     * MessageFormat fills {0} with the taskId string, giving the cache key that
     * getTaskProgressInfo reads.
     */
    private static final String KEY_TASK_PROGRESS = "TaskProgress_{0}";
    private static final String KEY_EXCEPTION_MSG = "exceptionmsg";

    // 导入是否完成的缓存标记
    private static final String CACHE_KEY_IMPORT_FINISH_MARK = "cache_key_import_finish_mark";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        // Without this registration, onProgress would never be called and the counters would
        // freeze at their first values.
        progress.addProgressListener(this);

        Label label = this.getControl(FAIL_DETAIL_HYPER);
        // Registers this plugin so that clicks on the fail detail label reach click() and start
        // the download.
        label.addClickListener(this);
    }

    /**
     * create
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the finish-state controls at first. setStopProgressFormInfo reveals them once the
        // task ends.
        this.getView().setVisible(Boolean.FALSE, FAIL_DETAIL_HYPER, KEY_PANEL_FINISH, BTN_CANCEL, KEY_EXCEPTION_MSG);
    }

    /**
     * beforeBindData
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the cache before binding so the counters appear at once. A missing cache entry
        // renders zeros.
        AdjBillEntryImpConfig adjBillEntryImpConfig = getTaskProgressInfo(String.valueOf("beforeBindData"), null);
        setFormInfo(adjBillEntryImpConfig, null);
    }

    /**
     * afterBindData
     */
    @Override
    public void afterBindData(EventObject e) {
        // The value is compared as the string "true" because the task click handler passes it as
        // String.valueOf(boolean). For a finished task, the bar is set to 100 and never started.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(100);

            AdjBillEntryImpConfig adjBillEntryImpConfig = getTaskProgressInfo(String.valueOf("afterBindData"), null);
            int fail = 0;
            // When the cache holds no entry, fail stays 0, so the fail detail link stays hidden.
            if (adjBillEntryImpConfig != null)
                fail = adjBillEntryImpConfig.getFailRows();
            setStopProgressFormInfo(fail);
            return;
        }
        // 启动任务
        this.startTask();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Callbacks from any other progress control are ignored.
        if (SWCStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            AdjBillEntryImpConfig adjBillEntryImpConfig = getTaskProgressInfo(String.valueOf("onProgress"), progressEvent);
            setFormInfo(adjBillEntryImpConfig, progressEvent);
        }
    }

    /**
     * 组件的点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        switch (itemKey) {
            // Only the fail detail label triggers a download. Other clicks only reach the base
            // handler.
            case FAIL_DETAIL_HYPER:
                downloadErrorLogFile();
                break;
            default:
                break;
        }
    }

    /**
     * 下载错误日志文件
     */
    private void downloadErrorLogFile() {
        // 读取任务对象
        AdjBillEntryImpConfig cfg = getTaskProgressInfo("downloadErrorLogFile", null);
        // A missing cache entry or a blank log path both lead to the error notification.
        if (cfg != null && !StringUtils.isBlank(cfg.getErrorLogFileUrl())) {
            getView().download(UrlService.getAttachmentFullUrl(cfg.getErrorLogFileUrl()));
            getView().sendFormAction(getView());
        } else {
            getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。",
                    "AdjImportProcessPlugin_4", "swc-hcdm-business", new Object[0]));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 关闭页面时需要回填导入完成标记值
        this.getView().setReturnData(CACHE_KEY_IMPORT_FINISH_MARK);

        IFormView parentView = this.getView().getParentView();
        // When there is no parent view, nothing further is done.
        if (parentView == null) {
            return;
        }

        String parentFormId = parentView.getEntityId();
        // Only an import start parent gets the close mark and is closed. Any other parent is left
        // open.
        if ("hcdm_entryimportstart".equals(parentFormId)) {
            parentView.getFormShowParameter().setCustomParam(CACHE_KEY_IMPORT_FINISH_MARK, "import_progress_page_close");
            // 关闭父级页面
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 开始任务
     */
    private void startTask() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
        // After this, the bar raises onProgress events, which are handled in setFormInfo.
        progressBar.start();
    }

    /**
     * 读取任务缓存对象
     */
    private AdjBillEntryImpConfig getTaskProgressInfo(String event, ProgressEvent progressEvent) {
        // taskId comes from the show parameter set by the task click handler. When it is absent,
        // the key is built from null and the lookup is expected to find nothing.
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TASKID);
        ISWCAppCache appCache = SWCAppCache.get("hcdm");
        String cfgJson = (String) appCache.get(MessageFormat.format(KEY_TASK_PROGRESS, taskId), String.class);
        AdjBillEntryImpConfig cfg = null;
        // Returns null when nothing is cached under the key.
        if (cfgJson != null)
            cfg = (AdjBillEntryImpConfig) SerializationUtils.deSerializeFromBase64(cfgJson);
        return cfg;
    }

    /**
     * 停止进度条
     */
    private void stopProgress(int fail, ProgressEvent progressEvent) {
        // progressEvent must be non-null because its source is cast to the bar. setFormInfo only
        // calls this when an event is present.
        this.setStopProgressFormInfo(fail);
        // 停止
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    /**
     * 任务结束，设置页面样式
     *
     * @param fail
     */
    private void setStopProgressFormInfo(int fail) {
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, KEY_PANEL_FINISH);
        // The fail detail link is revealed only when the fail count is positive.
        if (fail > 0) {
            this.getView().setVisible(Boolean.TRUE, FAIL_DETAIL_HYPER);
        }
    }

    /**
     * 设置表单信息
     */
    private void setFormInfo(AdjBillEntryImpConfig cfg, ProgressEvent progressEvent) {
        // These defaults mean that a null cfg renders zero counts and zero elapsed time.
        int total = 0;// 总数
        int success = 0;// 成功
        int fail = 0;// 失败
        int deal = 0;// 处理
        int wait = 0;// 等待
        Date startTime = new Date();// 开始时间
        Date endTime = new Date();// 结束时间
        int percentage = 0;// 百分比
        if (cfg != null) {
            total = cfg.getTotalRows();// 总数
            fail = cfg.getFailRows();// 失败
            deal = cfg.getDealRows();// 处理
            success = cfg.getSuccessRows();
            wait = cfg.getWaitRows();
            startTime = cfg.getStartTime();// 开始时间
            endTime = cfg.getEndTime();// 结束时间
            percentage = cfg.getProgress();
            // A recorded end time overrides the row-based percentage.
            if (ObjectUtils.isNotEmpty(endTime)) {
                percentage = 100;
            }
        }
        log.info("total is{0},fail is{1},deal is{2},wait is{3}", total, fail, deal, wait);
        // Done before the labels are set, so a finished import with no recorded outcome shows
        // every row as failed.
        fail = setFailNum(percentage, success, fail, total);

        Label labelWelfarePayer = this.getControl(KEY_TOTAL_LABEL);
        labelWelfarePayer.setText(String.valueOf(total));

        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));

        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));

        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));

        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        startTime = startTime == null ? new Date() : startTime;
        // A null end time while the task is running falls back to now, so the elapsed time keeps
        // growing.
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);

        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}","AdjBillEntryImpProgressPlugin_0", "swc-hcdm-formplugin", new Object[0]), consumeTime);
        labelTime.setText(msg);

        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        // A finished-task dialog always shows 100 and returns early, without stopping or updating
        // the bar.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            labelPercentage.setText("100");
            if (cfg != null) {
                setExceptionMsg(cfg);
                updateEntryView(cfg);
            }
            return;
        }
        labelPercentage.setText(String.valueOf(percentage));
        // Only a bar callback can stop the bar. The call from beforeBindData passes null, so it
        // never stops it even at 100.
        if (percentage >= 100 && progressEvent != null) {
            stopProgress(fail, progressEvent);
            if (cfg != null) {
                setExceptionMsg(cfg);
                updateEntryView(cfg);
            }
        }
        if (progressEvent != null) {
            // Feeds the percentage back to the bar's own display.
            progressEvent.setProgress(percentage);
        }
    }

    /**
     * Reports total as the failed count only when the import is complete and neither count is
     * positive. For example, percentage 100 with success 0, fail 0 and total 500 returns 500. With
     * success 3, it returns fail unchanged.
     */
    private int setFailNum(int percentage, int success, int fail, int total) {
        if (percentage >= 100) {
            if (success <= 0 && fail <= 0) {
                return total;
            }
        }
        return fail;
    }

    // 展示异常信息
    private void setExceptionMsg(AdjBillEntryImpConfig cfg) {
        // 展示一下异常信息
        String excMsg = cfg.getKdBizExceptionMsg();
        // A blank message leaves the exception label hidden.
        if (StringUtils.isNotBlank(excMsg)) {
            Label exceptionLabel = this.getView().getControl(KEY_EXCEPTION_MSG);
            this.getView().setVisible(Boolean.TRUE, KEY_EXCEPTION_MSG);
            exceptionLabel.setText(excMsg);
        }
    }

    /**
     * Marks the page cache with "true" under the finish mark key. The conf argument is not read.
     */
    private void updateEntryView(AdjBillEntryImpConfig conf) {
        // 在页面缓存中标记导入已完成
        this.getView().getPageCache().put(CACHE_KEY_IMPORT_FINISH_MARK, "true");
    }

}
