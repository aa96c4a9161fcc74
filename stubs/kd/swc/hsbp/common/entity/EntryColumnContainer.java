// Outside module stand-in: a column of an entry grid as an import or export sees it: key, caption, visibility, kind.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column of an entry grid as an import template or an export sees it: its key, its caption, whether it shows and
 * its kind (see {@link EntryColumnTypeEnum}).
 */
public class EntryColumnContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The kinds of columns. */
    public enum EntryColumnTypeEnum {
        ENTRY_FILED("entryfield");

        private final String code;

        EntryColumnTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private String key;
    private LocaleString header;
    private boolean visible = true;
    private String type = EntryColumnTypeEnum.ENTRY_FILED.getCode();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getHeader() {
        return header;
    }

    public void setHeader(LocaleString header) {
        this.header = header;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
