// Platform stand-in: the view of a list with a tree beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
