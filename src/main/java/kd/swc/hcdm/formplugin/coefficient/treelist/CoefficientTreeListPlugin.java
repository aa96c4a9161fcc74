/*
 * Drives the coefficient tree list. The left tree is built with root "100000", a "100001" node
 * under it, and one leaf per table returned for dimension "1" under the current org's base-data
 * filter. The same nodes are added to both the tree model and the tree view. Clicking a node
 * replaces the list filter with the ids of the node's leaf tables and stores an order id in the
 * page cache. Enter in the search box cycles through matching nodes using per-page cache entries.
 * The new operation is blocked unless the focused node is below the group level, and a new bill
 * then receives the focused node id.
 */
package kd.swc.hcdm.formplugin.coefficient.treelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hcdm.business.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.SWCTreeListUtils;

/**
 * Description 薪酬系数列表页面插件
 *
 */

public class CoefficientTreeListPlugin extends StandardTreeListPlugin implements SearchEnterListener, TreeNodeClickListener {
    /**
     * Depth limit passed to every getTreeNode lookup below, so nodes deeper than ten levels under
     * the root are not found.
     */
    private static final int CHILDREN_LEVEL = 10;
    /**
     * Resource project used for every localized message in this plugin.
     */
    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    @Override
    public void initializeTree(EventObject eventObject) {
        initTreeNode();
    }

    /**
     * Only bills opened in ADDNEW status receive the focused node id as coefficientTabId. When the
     * bill comes from the new operation, beforeDoOperation has already cancelled the root, empty
     * and group-node cases.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        BillShowParameter parameter = event.getParameter();
        if (parameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            parameter.setCustomParam("coefficientTabId", focusNodeId);
        }
    }

    /**
     * 树初始化节点
     */
    public void initTreeNode() {
        //根节点
        TreeNode root = initRootNode();
        // The root must be in both the model and the view before loadChildNode attaches nodes
        // under "100000".
        ITreeModel treeModel = getTreeModel();
        treeModel.setRoot(root);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.addNode(root);
        //加载叶子节点
        loadChildNode();
        //树展开定位到某节点
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Optional custom parameter that selects the initially focused table. It is searched
        // within CHILDREN_LEVEL of the root.
        String tableId = (String) showParameter.getCustomParam("params_defaulttable");
        TreeNode currNode = root.getTreeNode(tableId, CHILDREN_LEVEL);
        //根据传入的系数表默认选中树的节点
        if (SWCStringUtils.isNotEmpty(tableId) && currNode != null) {
            treeView.expand(currNode.getParentid());
            treeView.focusNode(currNode);
            treeView.treeNodeClick(currNode.getParentid(), tableId);
        } else {
            treeView.focusNode(root);
            treeView.treeNodeClick(null, "100000");
        }
    }

    /**
     * Four page-cache entries are kept, each keyed by page id: the last search text, the full
     * match list, the list currently cycled and the next index. Repeated Enter with the same text
     * steps through the cached matches. For example, with three matches the stored index goes 0,
     * 1, 2, 3 across three presses; the fourth press sees 3 == size, wraps to 0, focuses the first
     * match and stores 1.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeNode rootNode = getTreeModel().getRoot();
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        // The previous text is read before the current text overwrites it. A null previous value
        // means this is the first search on the page.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // Cached results are reused only when the text is unchanged (or this is the first search)
        // and a match list exists. Any other case recomputes the matches and resets the index to
        // 0.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isBlank(matchNodesCache)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, (node) -> loadChildNodes(node), 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // A cached but empty list triggers a fresh search before the text is reported as not
        // found.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, (node) -> loadChildNodes(node), 100);
        }
        // When nothing matches, all caches are reset to an empty list and index 0, so the next
        // search starts over.
        if (treeNodes.isEmpty()) {
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "StandardTreeListPlugin_6", "bos-form-core", new Object[0]));
        } else {
            TreeView treeView = this.getTreeListView().getTreeView();
            int indexCache;
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Wraps to the first match after the last one has been shown.
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                this.focusNode(treeView, rootNode, (TreeNode) treeNodes.get(indexCache));
                ++indexCache;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                this.focusNode(treeView, rootNode, (TreeNode) treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Expands every ancestor before focusing, then fires a click so the list filter follows the
     * search result.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        this.expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recurses to the topmost known ancestor first, so parents expand top-down. The node is
     * redrawn with updateNode when its parent is the root, when its parent id cannot be found, or
     * when it has no parent id.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode treeNode = rootNode.getTreeNode(parentid);
            if (treeNode != null) {
                this.expandParents(treeView, rootNode, treeNode);
                treeView.expand(parentid);
                if (treeNode == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

    /**
     * Keeps the root expanded each time data is bound.
     */
    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.expand("100000");
    }

    /**
     * Rebuilds the whole tree and then looks up the refreshed node in the new tree. Its children
     * are handed back only if it exists and has a non-empty child list; otherwise the event's
     * child nodes are left unset.
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        super.refreshNode(event);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.deleteAllNodes();
        initTreeNode();
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) event.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        if (null != currNode && null != currNode.getChildren() && !currNode.getChildren().isEmpty()) {
            event.setChildNodes(currNode.getChildren());
        }
    }

    /**
     * Registers this plugin for tree node clicks on the treeview control.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * setCancel(true) replaces the default tree filter with the leaf-id filter added here.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) event.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        QFilter filter = buildQFilter(currNodeId);
        event.addQFilter(filter);
        event.setCancel(true);
        if (null != currNode) {
            // The order id is the clicked node's id, except for a direct child of "100001" or
            // "100002", which stores that parent id instead. For example, clicking a table node
            // under "100001" stores "100001". Nothing is stored when the node is not found.
            IPageCache cache = this.getPageCache();
            if (SWCStringUtils.equals(currNode.getParentid(), "100001") || SWCStringUtils.equals(
                currNode.getParentid(), "100002")) {
                currNodeId = currNode.getParentid();
            }
            cache.put("orderId", currNodeId);
        }
    }

    /**
     * Only the new operation is checked. Focus on the root or on no node opens a modal message and
     * cancels. Focus on "100001" or "100002" shows an error and cancels, with the wording
     * depending on whether that node has a child list. Any other node lets the operation continue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                TreeView treeView = (TreeView) this.getView().getControl("treeview");
                String currNodeId = treeView.getTreeState().getFocusNodeId();
                TreeNode root = getTreeModel().getRoot();
                TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
                if (!SWCStringUtils.isEmpty(currNodeId) && !SWCStringUtils.equals(currNodeId, "100000")) {
                    if (SWCStringUtils.equals(currNodeId, "100001") || SWCStringUtils.equals(
                        currNodeId, "100002")) {
                        if (null != currNode.getChildren()) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择相应的子节点进行新增。",
                                "CoefficientTreeListPlugin_4", SWC_HCDM_FORMPLUGIN, new Object[0]));
                            args.setCancel(true);
                        } else {
                            this.getView().showErrorNotification(
                                ResManager.loadKDString("请在“薪酬标准系数表”配置完成后再进行新增。", "CoefficientTreeListPlugin_3",
                                    SWC_HCDM_FORMPLUGIN, new Object[0]));
                            args.setCancel(true);
                        }
                    }
                } else {
                    FormShowParameter parameters =
                        getOperationResultParameter(ResManager.loadKDString("请在“薪酬标准系数表”配置完成后，再到“薪酬标准系数”左树处选择相应的子节点进行新增。",
                            "CoefficientTreeListPlugin_5", SWC_HCDM_FORMPLUGIN, new Object[0]));
                    this.getView().showForm(parameters);
                    args.setCancel(true);
                }
                break;
            default:
        }

    }

    /**
     * Collects the leaf ids under the node and filters coefficients whose coefficienttab.id is in
     * that set. Every leaf id must parse as a long, because Long.valueOf throws on any other text.
     */
    private QFilter buildQFilter(String currNodeId) {
        TreeNode root = getTreeModel().getRoot();
        TreeNode currNode = root.getTreeNode(currNodeId, CHILDREN_LEVEL);
        List<String> childIds = SWCTreeListUtils.getLeafNodesId(currNode);
        Set<Long> ids = new HashSet<>(childIds.size());
        for (String childId : childIds) {
            ids.add(Long.valueOf(childId));
        }
        return new QFilter("coefficienttab.id", "in", ids);
    }

    /**
     * 初始化树根节点
     *
     * @return 根节点
     */
    private TreeNode initRootNode() {
        // The empty parent id is what ends the upward walk in expandParents at the root.
        TreeNode root = new TreeNode();
        root.setId("100000");
        root.setText(ResManager.loadKDString("薪酬标准系数表", "CoefficientTreeListPlugin_0", SWC_HCDM_FORMPLUGIN, new Object[0]));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * Each node list is added to the model and the view in the same order, keeping both in step.
     * The leaves use the table's id and name, so leaf ids are table primary keys.
     */
    private void loadChildNode() {
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        ITreeModel treeModel = getTreeModel();
        TreeNode divisionNode =
            new TreeNode("100000", "100001", ResManager.loadKDString("行政区划系数",
                "CoefficientTreeListPlugin_1", SWC_HCDM_FORMPLUGIN, new Object[0]));
        List<TreeNode> nodeList = Collections.singletonList(divisionNode);
        treeModel.addNodes("100000", nodeList);
        treeView.addNodes(nodeList);
        //一级维度数据
        long orgID = RequestContext.get().getOrgId();
        IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
        DynamicObject[] divisionDyObj = CoefficientTabServiceHelper.getDataByDimension("1",
            baseDataService.getBaseDataFilter("hcdm_coefficienttab", orgID));
        // Initial capacity only; any number of tables is accepted.
        List<TreeNode> leftNodeList = new ArrayList<>(10);
        for (DynamicObject obj : divisionDyObj) {
            TreeNode node = new TreeNode("100001", obj.getString("id"), obj.getString("name"));
            leftNodeList.add(node);
        }
        treeModel.addNodes("100001", leftNodeList);
        treeView.addNodes(leftNodeList);
    }

    /**
     * Builds a modal hsbp_operationresult form that shows the message inside a styled div. It has
     * no title, sets hasMore to false and passes a null failList.
     */
    private FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%;font-size:16px;line-height:2;margin-top:20px'>");
        buf.append(message).append("<br/>");
        parameters.setCustomParam("hasMore", false);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", (Object) null);
        return parameters;
    }

}
