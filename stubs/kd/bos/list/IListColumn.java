// Platform stand-in: a column of a list: key, caption, alignment, width, position, pinned, linked, shown.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    LocaleString getCaption();

    String getTextAlign();

    String getWidth();

    int getSeq();

    void setFixed(boolean fixed);

    boolean isFixed();

    void setHyperlink(boolean hyperlink);

    boolean isHyperlink();

    void setVisible(int visible);
}
