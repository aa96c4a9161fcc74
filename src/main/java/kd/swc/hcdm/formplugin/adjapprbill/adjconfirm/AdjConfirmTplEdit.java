/*
 * Edits the salary adjustment notification template. The stored "content" field holds placeholders
 * written as {key}, while the rich-text editor shows them as {caption}. A key-to-caption variable
 * map, fetched from the service and kept in the page cache, drives the dynamically generated
 * clickable variable labels and the translation in both directions. Clicking a label inserts its
 * variable into the editor. Before save, and when a custom event arrives, the editor text is
 * converted back to keys and written into "content".
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪酬调整通知函模板单据编辑页面
 */
public class AdjConfirmTplEdit extends SWCDataBaseEdit implements ClickListener, BeforeF7SelectListener {

    /**
     * Supplies the variable map through getVarParam when the page cache has none yet.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    private static final String KEY_MAINBAR = "tbmain";
    private static final String BTN_SAVE = "bar_save";

    private static final String CONTENT = "content";
    private static final String TEMP_CONTENT = "tempcontent";
    private static final String COUNTRY = "country";
    private static final String MSGTEMPLATE = "msgtemplate";
    private static final String RICHTEXTEDITORAP = "richtexteditorap";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers the main toolbar so beforeItemClick receives the save item before the save
        // operation runs.
        this.addItemClickListeners(KEY_MAINBAR);

        BasedataEdit countryEdit = this.getView().getControl(COUNTRY);
        countryEdit.addBeforeF7SelectListener(this);

        BasedataEdit msgTemplateEdit = this.getView().getControl(MSGTEMPLATE);
        msgTemplateEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Submit and unsubmit are forced visible and delete hidden on every bind.
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_unsubmit"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});

        String content = (String) this.getModel().getDataEntity().getString(CONTENT);
        RichTextEditor richTextEditor = this.getView().getControl(RICHTEXTEDITORAP);
        // Stored keys become captions for display; a map entry from key k to caption C turns "{k}"
        // into "{C}".
        String captionContent = transFieldKeyToCaption(content, false);
        richTextEditor.setText(captionContent);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //状态为浏览时不可编辑
        if (OperationStatus.VIEW.equals(status)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"varflexpanelap", "richtexteditorap"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operate = formOperate.getOperateKey();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        // Only keys present in the variable map insert text, and the caption looked up for that
        // key is what the helper places into the editor.
        Map<String, String> varParamMap = this.getVarParam();
        if (varParamMap.containsKey(sControl.getKey())) {
            // 组装文字内容
            AdjConfirmHelper.setArgToContent(this.getView(), varParamMap.get(sControl.getKey()), RICHTEXTEDITORAP);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case COUNTRY:
                // 设置国家/地区选择框标题
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("国家/地区", "AdjConfirmTplEdit_0", "swc-hcdm-formplugin", new Object[0]));
                break;
            case MSGTEMPLATE:
                // 通知模板过滤 按照适用对象过滤
                QFilter qFilter = new QFilter("msgentity", "in", new String[]{"hcdm_adjconfirmtpl", "hcdm_adjconfirmperson"});
                event.addCustomQFilter(qFilter);

                break;
            default:
                break;
        }

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Builds a panel with one label per variable, but only its "items" are sent, attached to
        // the existing "varflexpanelap" container.
        FlexPanelAp panelAp = createAbstractFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "varflexpanelap");
        mapHead.put("items", panelAp.createControl().get("items"));
        args.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        Map<String, String> varParamMap = this.getVarParam();
        // Generated labels exist only as runtime metadata, so a Label is supplied here for each
        // variable key, with this plugin as its click listener; this is how click() receives their
        // clicks.
        if (varParamMap.containsKey(key)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            args.setControl(label);

        }
    }

    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                // 保存时将富文本内容赋值到短文本字段上
                RichTextEditor richTextEditor = this.getView().getControl(RICHTEXTEDITORAP);
                String captionContent = richTextEditor.getText();
                this.copyRichtextedit2Content(captionContent);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        // The event arguments are decoded with KDEncodeUtil and treated as editor text, then
        // converted to keys exactly as on save.
        String eventArgs = KDEncodeUtil.kdDecoding(args.getEventArgs());
        this.copyRichtextedit2Content(eventArgs);

    }

    private void copyRichtextedit2Content(String richtext) {
        this.getModel().setValue(CONTENT, transFieldKeyToCaption(richtext, true));
    }

    /**
     * When reverse is false, each "{key}" becomes "{caption}"; when true, each "{caption}" becomes
     * "{key}". Replacements are applied one map entry at a time, in the map's iteration order.
     */
    private String transFieldKeyToCaption(String content, boolean reverse) {
        Map<String, String> varParam = this.getVarParam();
        String fmt = "{%s}";
        String resultContent = content;
        for (Map.Entry<String, String> entry : varParam.entrySet()) {
            String propName = entry.getKey();
            String caption = entry.getValue();
            // Locale.ROOT keeps the formatting independent of the user's locale.
            String captionParamStr = String.format(Locale.ROOT, fmt, caption);
            String propParamStr = String.format(Locale.ROOT, fmt, propName);
            if (!reverse) {
                resultContent = StringUtils.replace(resultContent, propParamStr, captionParamStr);
            } else {
                resultContent = StringUtils.replace(resultContent, captionParamStr, propParamStr);
            }
        }
        return resultContent;
    }

    private FlexPanelAp createAbstractFlexPlanAp() {
        FlexPanelAp varPanelAp = new FlexPanelAp();
        varPanelAp.setKey("flexvar");

        // 生成变量 label
        Map<String, String> varParamMap = this.getVarParam();
        Set<Map.Entry<String, String>> entries = varParamMap.entrySet();
        // Label text wraps the caption in 【】 for display, unlike the {} placeholders used inside
        // the content.
        String labelNameFmt = "【%s】";
        for (Map.Entry entry : entries) {
            LabelAp varLabelAp = createStatusLabelAp(entry.getKey().toString(), String.format(Locale.ROOT, labelNameFmt, entry.getValue()));
            varPanelAp.getItems().add(varLabelAp);
        }
        return varPanelAp;
    }

    private LabelAp createStatusLabelAp(String key, String value) {

        // Each variable label is clickable, 12-point and blue, and its key is the variable key, so
        // onGetControl and click() can match it against the map.
        return new SWCLabelAp.Builder(key)
                .setFontSize(12)
                .setName(value)
                .setClickable(true)
                .setForeColor("#0E5FD8")
                .build();
    }

    /**
     * Reads the map from the page cache and falls back to the service when it is absent, storing
     * the fetched map as JSON so later calls on the same page read it back. With a null view the
     * map is fetched on every call and never cached.
     */
    private Map<String, String> getVarParam() {
        boolean isVarParamMapNull = true;
        Map<String, String> varParamMap = null;
        if (this.getView() != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            varParamMap = pageCache.get("varParamKey", Map.class);
            if (varParamMap != null) {
                isVarParamMapNull = false;
            }

        }
        if (isVarParamMapNull) {
            varParamMap = adjApprovalApplicationService.getVarParamMap();
            if (this.getView() != null) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("varParamKey", JSON.toJSON(varParamMap));
            }

        }
        return varParamMap;
    }

}
