// Outside module stand-in: a page of a related-information panel: its label and the form (page number) it opens.
package kd.swc.hsbp.business.relatepanel;

/**
 * A page of a related-information panel: the label that shows it and the number of the entity (form) it opens.
 */
public class RelatePageInfo {
    private final String labelName;
    private final String pageNumber;

    public RelatePageInfo(String labelName, String pageNumber) {
        this.labelName = labelName;
        this.pageNumber = pageNumber;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getPageNumber() {
        return pageNumber;
    }
}
