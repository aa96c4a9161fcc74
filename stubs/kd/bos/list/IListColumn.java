// Platform stand-in: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    boolean isFixed();

    void setHyperlink(boolean hyperlink);

    boolean isHyperlink();

    void setVisible(int visible);
}
