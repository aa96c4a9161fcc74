// Outside module stand-in: finds the page that a label of a related-information panel stands for.
package kd.swc.hsbp.business.relatepanel;

/**
 * Finds the page that a label of a related-information panel stands for. A label's key is the number of the page's
 * entity, followed for a history view by "viewhis" and a suffix ("hcdm_adjfileinfoviewhis1").
 */
public class SWCRelatePanelSetFactory {
    /** The page of a label in the panel of an entity type; null for no label. */
    public static RelatePageInfo getRelatePageInfo(String entityTypeId, String labelName, long relateSetId) {
        if (labelName == null || labelName.isEmpty()) {
            return null;
        }
        String pageNumber = labelName.split("viewhis")[0];
        return new RelatePageInfo(labelName, pageNumber);
    }
}
