// Outside module stand-in: one bill read from an import file, as JSON by entity.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * One bill read from an import file: its values as JSON, keyed by entity ("hcdm_adjfileinfo") with entries as
 * JSON arrays; each object carries its Excel row under "$excelIndex".
 */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    public JSONObject getData() {
        return data;
    }
}
