// Platform stand-in: a column of a list, pinned or not, linked or not.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;
    private boolean hyperlink;
    private int visible = 1;

    public ListColumn(String listFieldKey, boolean hyperlink) {
        this.listFieldKey = listFieldKey;
        this.hyperlink = hyperlink;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible != 0;
    }

    @Override
    public String toString() {
        return listFieldKey + (fixed ? "(pinned)" : "") + (hyperlink ? "(link)" : "");
    }
}
