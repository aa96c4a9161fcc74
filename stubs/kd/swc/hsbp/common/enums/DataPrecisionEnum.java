// Outside module stand-in: the precisions (digits after the point) that amounts may have, and their stored records.
package kd.swc.hsbp.common.enums;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The precisions (digits after the point, 0 to 10) that amounts may have. Each is a record of base data
 * {@value #PRECISION_ENTITY} with its "scale".
 */
public enum DataPrecisionEnum {
    SCALE_0(0), SCALE_1(1), SCALE_2(2), SCALE_3(3), SCALE_4(4), SCALE_5(5), SCALE_6(6), SCALE_7(7), SCALE_8(8), SCALE_9(9), SCALE_10(10);

    public static final String PRECISION_ENTITY = "bd_dataprecision";
    private final int scale;

    DataPrecisionEnum(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    /** The id of the stored precision record of a scale; null for a scale out of range or no such record. */
    public static Long getIdByScale(int scale) {
        if (scale < SCALE_0.scale || scale > SCALE_10.scale || !Metadata.hasEntity(PRECISION_ENTITY)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(PRECISION_ENTITY, "id", new QFilter[] {new QFilter("scale", "=", scale)});
        return row == null ? null : row.getLong("id");
    }
}
