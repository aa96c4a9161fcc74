/*
 * Overrides viewDetail with an empty body, so the inherited detail view never runs.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.Map;

import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;

public class StdScmHisDataEdit extends HisModelBasedataEdit {
    @Override
    public void viewDetail(Map<String, Object> param) {
    }
}
