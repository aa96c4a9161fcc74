package kd.swc.hcdm.business.salaryadjfile.sidebar;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.control.SWCLabelAp;

/**
 * Builds the history panels of an adjustment file's side bar: one titled block per effective date, each holding a
 * list of the records in effect from that date. The records of each block are kept in the related page's
 * application cache between building the panel and showing its lists.
 */
public final class FileSidebarService {

    private static final String TIMELINE_LIST = "hsbp_nosrch_timeline_list";

    private static final String EMPTY_PAGE = "hcdm_emptypage";

    private FileSidebarService() {
    }

    /**
     * The panel with one block per effective date of the records of the related page that pass the filters; the
     * records of each block are cached for {@link #showEntryHisPage}.
     *
     * @param filters the conditions on the records
     * @param appCache the cache of the related page
     * @param cacheKey the key the blocks are cached under
     * @param billFormId the entity of the related page
     * @param panelKey the key of the panel; block i gets the key panelKey + i
     */
    public static FlexPanelAp createFlexpanelAp(QFilter[] filters, ISWCAppCache appCache, String cacheKey,
        String billFormId, String panelKey) {
        // Null entries are dropped, so callers may pass optional conditions as null slots of the
        // array.
        List<QFilter> validFilters = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            if (filter != null) {
                validFilters.add(filter);
            }
        }
        DynamicObject[] records = new SWCDataServiceHelper(billFormId).query("id,bsed",
            validFilters.toArray(new QFilter[0]), "bsed desc");
        // A LinkedHashMap keeps the "bsed desc" order of the query, so the i-th key becomes block
        // i, and showEntryHisPage finds that block by the same position.
        Map<String, List<Long>> versions = new LinkedHashMap<>(16);
        for (DynamicObject record : records) {
            // Records without an effective date all group under one block with an empty title.
            versions.computeIfAbsent(formatDate(record.getDate("bsed")), k -> new ArrayList<>(8))
                .add(record.getLong("id"));
        }
        appCache.put(versionKey(cacheKey), JSON.toJSONString(versions));
        return buildPanel(new ArrayList<>(versions.keySet()), panelKey);
    }

    /**
     * The panel with one block per effective date of already grouped records, in the given order.
     *
     * @param allDateVersion the records by effective date, one map per block
     * @param appCache the cache of the related page
     * @param cacheKey the key the blocks are cached under
     * @param billFormId the entity of the related page
     * @param panelKey the key of the panel; block i gets the key panelKey + i
     */
    public static FlexPanelAp createFlexpanelApNoHis(List<Map<Date, List<DynamicObject>>> allDateVersion,
        ISWCAppCache appCache, String cacheKey, String billFormId, String panelKey) {
        Map<String, List<Long>> versions = new LinkedHashMap<>(16);
        List<String> titles = new ArrayList<>(allDateVersion.size());
        for (Map<Date, List<DynamicObject>> dateVersion : allDateVersion) {
            String title = "";
            List<Long> ids = new ArrayList<>(8);
            for (Map.Entry<Date, List<DynamicObject>> entry : dateVersion.entrySet()) {
                // When a map holds several dates, the block takes the title of the last one
                // iterated, and all their records go into the one block. An empty map gives an
                // empty title and no ids.
                title = formatDate(entry.getKey());
                for (DynamicObject record : entry.getValue()) {
                    ids.add(record.getLong("id"));
                }
            }
            titles.add(title);
            // The "#" plus position suffix keeps keys distinct when two blocks share a date, as in
            // "d#1" and "d#2". Without it the later put would replace the earlier block, and the
            // cache would hold fewer blocks than the panel. showEntryHisPage strips the suffix
            // again.
            versions.put(title + "#" + titles.size(), ids);
        }
        appCache.put(versionKey(cacheKey), JSON.toJSONString(versions));
        return buildPanel(titles, panelKey);
    }

    /**
     * Shows, in each block of the panel, the list of the records cached for it.
     *
     * @param view the side bar page
     * @param appCache the cache of the related page
     * @param pageName the related page (entity of the lists and cache key)
     * @param fileId the adjustment file
     * @param panelKey the key of the panel
     */
    public static void showEntryHisPage(IFormView view, ISWCAppCache appCache, String pageName, String fileId,
        String panelKey) {
        // The key must be built from the same string the panel was cached under: cacheKey there
        // and pageName here. versionKey adds the current user's id, so each user reads only their
        // own blocks. With nothing cached, no list is shown.
        String cached = appCache.get(versionKey(pageName), String.class);
        if (cached == null) {
            return;
        }
        // The blocks are parsed back into a LinkedHashMap so they keep the cached order. The index
        // then matches the block key panelKey + i made by buildPanel.
        Map<String, List<Long>> versions = JSON.parseObject(cached,
            new com.alibaba.fastjson.TypeReference<LinkedHashMap<String, List<Long>>>() {});
        int index = 0;
        for (Map.Entry<String, List<Long>> version : versions.entrySet()) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId(TIMELINE_LIST);
            listShowParameter.setBillFormId(pageName);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey(panelKey + index);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCustomParam("key_custom_param_fileid", fileId);
            // The date is the key without its "#n" suffix. Keys from createFlexpanelAp contain no
            // "#" and pass whole.
            listShowParameter.setCustomParam("bsed", version.getKey().split("#")[0]);
            // Only the list of the last block gets true.
            listShowParameter.setCustomParam("LAST_FLEX", index == versions.size() - 1);
            listShowParameter.getListFilterParameter()
                .setQFilters(Collections.singletonList(new QFilter("id", "in", version.getValue())));
            view.showForm(listShowParameter);
            index++;
        }
    }

    /**
     * Shows the empty page in the given container of the side bar.
     */
    public static void showEmptyPage(String panelKey, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EMPTY_PAGE);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panelKey);
        view.showForm(showParameter);
    }

    private static FlexPanelAp buildPanel(List<String> titles, String panelKey) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(panelKey);
        for (int i = 0; i < titles.size(); i++) {
            // Labels are keyed panelKey + "title" + i and blocks panelKey + i. The block keys are
            // the containers that showEntryHisPage fills.
            panelAp.getItems().add(new SWCLabelAp.Builder(panelKey + "title" + i).setName(titles.get(i))
                .setFontSize(14).build());
            FlexPanelAp blockAp = new FlexPanelAp();
            blockAp.setKey(panelKey + i);
            panelAp.getItems().add(blockAp);
        }
        return panelAp;
    }

    private static String versionKey(String cacheKey) {
        return cacheKey + "_versions_" + RequestContext.get().getCurrUserId();
    }

    private static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
