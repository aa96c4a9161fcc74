// Platform stand-in: a column of a list (its caption is its key), pinned or not, linked or not, at its position.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Unlike the platform's column, whose caption, width and alignment are set on it, this stub always
 * gives the field key as caption, an empty width and left alignment.
 */
public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private final int seq;
    private boolean fixed;
    private boolean hyperlink;
    private int visible = 1;

    public ListColumn(String listFieldKey, boolean hyperlink) {
        this(listFieldKey, hyperlink, 0);
    }

    public ListColumn(String listFieldKey, boolean hyperlink, int seq) {
        this.listFieldKey = listFieldKey;
        this.hyperlink = hyperlink;
        this.seq = seq;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return new LocaleString(listFieldKey);
    }

    @Override
    public String getTextAlign() {
        return "left";
    }

    @Override
    public String getWidth() {
        return "";
    }

    @Override
    public int getSeq() {
        return seq;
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
