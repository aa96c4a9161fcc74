/*
 * Loads prompt texts for the "hintap" control from the "hrcs" service, makes the image paths in
 * them absolute, and writes them back into the control. Each prompt's HTML is scanned with PATTERN
 * for img tags, and every src found is prefixed with the domain context URL and "/". Empty prompts
 * are logged and skipped.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪酬档案示例
 *
 */
public class SalaryAdjFileExamplePlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(SalaryAdjFileExamplePlugin.class);

    /**
     * Matches, case-insensitively, an img tag whose src ends in one of the listed image
     * extensions. Group 1 is the optional opening quote and group 2 is the src text up to a quote,
     * line break or '>'.
     */
    private static Pattern PATTERN = Pattern.compile("<img\\b[^>]*\\bsrc\\b\\s*=\\s*('|\")?" +
    "([^'\"\n\r\f>]+(\\.jpg|\\.bmp|\\.eps|\\.gif|\\.mif|\\.miff|\\.png|"+
    "\\.tif|\\.tiff|\\.svg|\\.wmf|\\.jpe|\\.jpeg|\\.dib|\\.ico|\\.tga|\\.cut|\\.pic)\\b)" +
    "[^>]*>", Pattern.CASE_INSENSITIVE);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        /* 调用服务面提示语服务，返回修改的提示语内容 */
        Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs",
            "IHRCSService", "queryPromptIdAndContent",
                new Object[] {getView().getModel().getDataEntityType().getName(), "hintap",
                    getView().getModel().getDataEntity()});

        LOG.info("中台提示语返回内容：{}", (Object) JSONObject.toJSON(promptMap));
        /* 针对静态图片，替换图片服务地址域名 */

        for (Map.Entry<Long, String> prompt : promptMap.entrySet()) {
            /* 过滤不正确的图片 */
            String value = prompt.getValue();
            if (StringUtils.isEmpty(value)) {
                LOG.info("value is null.");
                continue;
            }

            /* 匹配图片地址, 注入图片域名 */
            List<String> imgUrls = getImageSrc(value);
            int from = 0;
            for (String imgUrl : imgUrls) {
                String imageFullUrl = UrlService.getDomainContextUrl() + "/" + imgUrl;

                // Only the next occurrence of the src text after the previous rewrite is replaced,
                // so each src is prefixed once.
                int idx = value.indexOf(imgUrl, from);
                value = value.substring(0, idx) + imageFullUrl + value.substring(idx + imgUrl.length());
                // For <img src="x.png">, idx is 10, and from becomes 10 plus the length of the
                // domain URL, "/" and "x.png", which is just past the inserted text.
                from = idx + imageFullUrl.length();
                prompt.setValue(value);
            }
        }

        LOG.info("替换内容：{}", (Object) JSONObject.toJSON(promptMap));
        /* 重新给控件赋值 */
        Hint hintAp = (Hint)getControl("hintap");
        // Every prompt id gets its content set again, including prompts skipped as empty, which
        // keep their original value.
        promptMap.forEach((key, value) -> hintAp.setContent(key, value));
    }

    /**
     * 获取 img 标签 src 属性值 [img标签与a标签 待补充]
     * @return
     */
    private List<String> getImageSrc(String htmlCode) {
        List<String> imageSrcList = new ArrayList<String>();

        Matcher matcher = PATTERN.matcher(htmlCode);
        String quote = null;
        String src = null;
        while(matcher.find()) {
            quote = matcher.group(1);
            // Without a quote, the match can run on into later attributes, so only the part before
            // the first whitespace is kept; with a quote, group 2 is used as it is.
            src = ((quote != null) && quote.trim().length() != 0) ? matcher.group(2) : matcher.group(2).split("\\s+")[0];
            imageSrcList.add(src);
        }

        return imageSrcList;
    }
}
