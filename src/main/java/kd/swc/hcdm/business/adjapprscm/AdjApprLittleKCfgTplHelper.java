package kd.swc.hcdm.business.adjapprscm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The template variables of the "little K" analysis cards of a salary adjustment scheme, and the plain text of a
 * card's rich text.
 */
public class AdjApprLittleKCfgTplHelper {

    /**
     * Captions are looked up by this project together with the ids below, so ids
     * "AdjApprLittleKCfgTplHelper_0" to "_9" must keep their values.
     */
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    private AdjApprLittleKCfgTplHelper() {
    }

    /**
     * The variables a card can hold, as "{key}": key to caption.
     */
    public static Map<String, String> createVarParamMap() {
        // Insertion order is the order in which the variables are offered, and the captions are
        // loaded again on each call.
        Map<String, String> vars = new LinkedHashMap<>(16);
        vars.put("billname", ResManager.loadKDString("申请单名称", "AdjApprLittleKCfgTplHelper_0", SWC_HCDM_BUSINESS));
        vars.put("effectivedate", ResManager.loadKDString("生效日期", "AdjApprLittleKCfgTplHelper_1", SWC_HCDM_BUSINESS));
        vars.put("salaryadjrsn", ResManager.loadKDString("定调薪类型", "AdjApprLittleKCfgTplHelper_2", SWC_HCDM_BUSINESS));
        vars.put("stditem", ResManager.loadKDString("定调薪项目", "AdjApprLittleKCfgTplHelper_3", SWC_HCDM_BUSINESS));
        vars.put("totalperson", ResManager.loadKDString("总人数", "AdjApprLittleKCfgTplHelper_4", SWC_HCDM_BUSINESS));
        vars.put("totalamount", ResManager.loadKDString("总金额", "AdjApprLittleKCfgTplHelper_5", SWC_HCDM_BUSINESS));
        vars.put("avgrange", ResManager.loadKDString("平均调幅", "AdjApprLittleKCfgTplHelper_6", SWC_HCDM_BUSINESS));
        vars.put("maxrangeperson", ResManager.loadKDString("调幅最高人员", "AdjApprLittleKCfgTplHelper_7",
            SWC_HCDM_BUSINESS));
        vars.put("overstandardcount", ResManager.loadKDString("超标人数", "AdjApprLittleKCfgTplHelper_8",
            SWC_HCDM_BUSINESS));
        vars.put("overstandardperson", ResManager.loadKDString("超标人员", "AdjApprLittleKCfgTplHelper_9",
            SWC_HCDM_BUSINESS));
        return vars;
    }

    /**
     * The text of a rich text: tags removed, line breaks of blocks kept as spaces, common entities decoded.
     */
    public static String removeHtmlTag(String html) {
        if (html == null) {
            return null;
        }
        // Block ends become spaces before the tags are removed; otherwise "<p>a</p><p>b</p>" would
        // read "ab".
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", " ");
        text = text.replaceAll("<[^>]*>", "");
        // Entities are decoded only after the tags are gone, so an encoded "&lt;b&gt;" survives as
        // the text "<b>". &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&amp;", "&");
        // Example: "<p>a</p><p>b&nbsp;c</p>" gives "a b c".
        return text.replaceAll("\\s+", " ").trim();
    }
}
