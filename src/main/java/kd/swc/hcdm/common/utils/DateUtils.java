package kd.swc.hcdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Date values of the candidate salary setting.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * The date a candidate moves into the company by the onboarding bill (hom_onbrdinfo): the actual entry date once
     * the candidate has joined (enroll status "3"), else the planned entry date.
     */
    public static Date setTransDate(DynamicObject onBrdBill) {
        if (onBrdBill == null) {
            return null;
        }
        Date entryDate = onBrdBill.getDate("entrydate");
        // Status "3" alone is not enough. Without an actual entry date, the planned date is used
        // as for a candidate who has not joined.
        if ("3".equals(onBrdBill.getString("enrollstatus")) && entryDate != null) {
            return entryDate;
        }
        Date effectDate = onBrdBill.getDate("effectdate");
        // With no planned date the entry date is used, which may itself be null, so the result can
        // be null.
        return effectDate != null ? effectDate : entryDate;
    }
}
