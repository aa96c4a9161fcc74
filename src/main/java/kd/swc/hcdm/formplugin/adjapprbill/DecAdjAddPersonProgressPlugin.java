/*
 * Shows a progress dialog for adding persons, driven by a background task whose result carries an
 * AdjBillProgressBean under "add_adj_person_bean". The plugin registers itself as the progress
 * bar's listener in initialize. beforeBindData fills the labels once, taking the bean from the
 * form's custom parameter or else from the task result. afterBindData then either shows the dialog
 * as finished, when the custom parameter "isTaskEnd" is "true", or starts the bar. After that,
 * each onProgress tick re-reads the task bean and refreshes the labels. The page cache key
 * "swc_hcdm_biz_bean" keeps the last bean seen, for use when the task result no longer returns
 * one.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements ProgresssListener so that the progress bar's ticks reach onProgress.
 */
public class DecAdjAddPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(DecAdjAddPersonProgressPlugin.class);
    /**
     * 进度条
     */
    private static final String KEY_PROGRESSBARAP ="saveprogressbarap";

    /**
     * 进度百分比
     */
    private static final String KEY_LABEL_PROGRESS ="saveprocess";

    /**
     * 添加总人数
     */
    private static final String KEY_TOTAL_LABEL ="personcount";

    /**
     * 数据总数
     */
    private static final String KEY_DATA_LABEL ="datacount";

    /**
     * 等待个数
     */
    private static final String WAIT ="wait";

    /**
     * 成功个数
     */
    private static final String SUCCESS ="success";

    /**
     * 失败个数
     */
    private static final String FAIL ="fail";
    /**
     * 最小化
     */
    private static final String MINIMIZE ="minimize";
    /**
     * 确定
     */
    private static final String BTN_OK ="btn_ok";
    /**
     * 添加中
     */
    private static final String KEY_ADDING ="oncalap";
    /**
     * 添加完成
     */
    private static final String KEY_FINISHED ="aftercalap";

    /**
     * 信息组-耗时
     */
    private static final String KEY_TIME_LABEL ="consumetimelabe";

    @Override
    public void initialize(){
        super.initialize();
        ProgressBar progress = (ProgressBar) getControl(KEY_PROGRESSBARAP);
        // Registering here, before afterBindData starts the bar, lets every tick reach onProgress;
        // without it the labels would never refresh after binding.
        progress.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The OK button and the finished panel stay hidden until stopProgress shows them.
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_FINISHED);
    }

    @Override
    public void onProgress(ProgressEvent evt){
        Control control = (Control) evt.getSource();
        String progressKey = control.getKey();
        // Ticks from any other progress control are ignored.
        if(StringUtils.equals(progressKey,KEY_PROGRESSBARAP)){
            setFormInfo(readBgTaskBean(), evt);
        }

    }


    @Override
    public void beforeBindData(EventObject evt){
        super.beforeBindData(evt);
        // A bean passed in by the caller takes precedence; the background task is queried only
        // when none was passed or it fails to deserialize to a non-null bean.
        String beanStr = (String) this.getView().getFormShowParameter().getCustomParam("add_adj_person_bean");
        AdjBillProgressBean bean = null;
        if (StringUtils.isNotEmpty(beanStr)) {
            bean = SerializationUtils.fromJsonString(beanStr, AdjBillProgressBean.class);
        }
        if(bean == null){
            bean = readBgTaskBean();
        }
        setFormInfo(bean, null);
    }

    @Override
    public void afterBindData(EventObject e){
        //如果是非进度条窗口转换过来的， 直接修改界面上的数字
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(100);
            Label labelPercentage = (Label) this.getView().getControl(KEY_LABEL_PROGRESS);
            labelPercentage.setText("100%");
            // Passing null toggles only the visible controls; no bar is stopped because the bar
            // was never started.
            stopProgress(null);
            return;
        }
        this.startTask();
    }

    private void setFormInfo(AdjBillProgressBean bean, ProgressEvent progressEvent){
        int total = 0;
        int success = 0;
        int fail = 0;
        int wait = 0;
        int otherTotal = 0;
        // These defaults remain when there is neither a bean nor a cached one: all counts 0, and
        // start equal to end, so the consumed time is near zero.
        Date startTime = new Date();
        Date endTime = new Date();
        int percentage = 0;
        if(bean != null){
            total = bean.getTotal();
            fail = bean.getFail();
            success = bean.getSuccess();
            wait = bean.getWait();
            startTime = bean.getStartTime();
            endTime = bean.getEndTime();
            percentage = bean.getProgress();
            otherTotal = bean.getOtherTotal();
            // A set end time marks the task as finished, even if the reported progress is lower.
            if (ObjectUtils.isNotEmpty(endTime)) {
                percentage = 100;
            }
            // Caching the latest bean lets a later tick fall back to it once the task result stops
            // carrying the bean.
            this.getView().getPageCache().put("swc_hcdm_biz_bean", SerializationUtils.toJsonString(bean));
        }else{
            //后台查不到bean时，从页面缓存里面取
            String beanStr = this.getView().getPageCache().get("swc_hcdm_biz_bean");
            if (StringUtils.isNotEmpty(beanStr)) {
                AdjBillProgressBean curBean = SerializationUtils.fromJsonString(beanStr, AdjBillProgressBean.class);
                // total is still 0 here, so any cached bean with a positive total is used and
                // treated as finished. For example, cached total 10, success 6, fail 1, wait 3
                // gives fail 4, wait 0 and 100%.
                if (total < curBean.getTotal()) {
                    total = curBean.getTotal();
                    fail = curBean.getFail() + curBean.getWait();
                    success = curBean.getSuccess();
                    wait = 0;
                    startTime = curBean.getStartTime();
                    endTime = new Date();
                    otherTotal = curBean.getOtherTotal();
                    percentage = 100;
                }
            }
        }
        log.info("total is{},fail is{},wait is{}", total, fail, wait);
        // With percentage 100, success 0, fail 0 and total 5, the fail label shows 5.
        fail = setFailNum(percentage, success, fail, total);
        String msg1 = ResManager.loadKDString("\u672c\u6b21\u6dfb\u52a0\u603b\u4eba\u6570\uff1a{0}\u4eba", "DecAdjAddPersonProgressPlugin_1", "swc-hcdm-formplugin", total);
        Label labelWelfarePayer = (Label) this.getControl(KEY_TOTAL_LABEL);
        labelWelfarePayer.setText(msg1);

        String msg2 = ResManager.loadKDString("\u6570\u636e\u603b\u6570\uff1a{0}\u6761", "DecAdjAddPersonProgressPlugin_2", "swc-hcdm-formplugin", otherTotal);
        Label labelItem = this.getView().getControl(KEY_DATA_LABEL);
        labelItem.setText(msg2);

        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));

        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));

        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));



        Label labelTime = this.getView().getControl(KEY_TIME_LABEL);
        // Missing times fall back to now, so getConsumeTime always receives two dates.
        startTime = (startTime == null) ? new Date() : startTime;
        endTime = (endTime == null) ? new Date() : endTime;
        String consumeTime = SWCDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(ResManager.loadKDString("\uff08\u8017\u65f6\uff1a{0}\uff09", "DecAdjAddPersonProgressPlugin_0", "swc-hcdm-formplugin"), consumeTime);
        labelTime.setText(msg);
        Label labelPercentage = (Label) this.getView().getControl(KEY_LABEL_PROGRESS);
        // In the finished-on-open case the bar and the stop logic are skipped, because
        // afterBindData already set the bar and the controls.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            labelPercentage.setText("100%");
            return;
        }
        labelPercentage.setText(percentage + "%");
        // During a tick the percentage goes through the event; the initial call from
        // beforeBindData has no event, so it sets the bar directly.
        if (progressEvent != null) {
            progressEvent.setProgress(percentage);
        } else {
            ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(percentage);
        }
        // Stopping happens only from a tick, because the beforeBindData call passes null and the
        // bar has not started yet.
        if(percentage >= 100  && progressEvent != null){
            stopProgress(progressEvent);
        }
    }

    /**
     * 进度完成且没有成功数和失败数时，把总数设置为失败数
     */
    private int setFailNum(int percentage, int success, int fail, int total) {
        // The fail count is replaced only when the task is finished and nothing was counted at
        // all; otherwise the given fail count is returned unchanged.
        if (percentage >= 100 && success <= 0 && fail <= 0) {
            fail = total;
        }
        return fail;
    }

    /**
     * 启动进度条
     */
    private void startTask() {
        ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    /**
     * 结束进度条
     */
    private void stopProgress(ProgressEvent progressEvent){
        this.getView().setVisible(Boolean.FALSE, MINIMIZE,KEY_ADDING);
        this.getView().setVisible(Boolean.TRUE, BTN_OK,KEY_FINISHED);
        if(progressEvent != null){
            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            bar.stop();
        }
    }

    /**
     * 读取后台任务中的添加人员进度信息
     */
    private AdjBillProgressBean readBgTaskBean() {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(getTaskId());
        // Starting from an empty map means a missing task result or missing custom data yields
        // null instead of throwing.
        Map<String, Object> customData = new HashMap<>(16);
        if (taskResult != null && taskResult.getCustomData() != null) {
            customData = taskResult.getCustomData();
        }
        return (AdjBillProgressBean)customData.get("add_adj_person_bean");
    }


    /**
     * 获取任务Id
     */
    private String getTaskId() {
        FormShowParameter fsp =this.getView().getFormShowParameter();
        // The id is put into the custom parameters by the task click handler that opens this form.
        return (String) fsp.getCustomParam("taskId");
    }
}
