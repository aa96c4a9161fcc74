package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Given to extensions after persons were chosen for an adjustment approval bill and before they are saved: the new
 * adjustment persons (hcdm_adjapprperson, with their detail entry), which the extension may change, and the bill's
 * attribution type.
 */
public class AfterF7PersonSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: the list is left out of Java serialization, so it is null in a deserialized
     * event.
     */
    private transient List<DynamicObject> adjPersonDyObjList;

    private String adjAttributionType;

    public AfterF7PersonSelectEvent(Object source) {
        super(source);
    }

    /**
     * Returns the list as set, not a copy, so changes to its persons are seen by the caller. Null
     * until set.
     */
    public List<DynamicObject> getAdjPersonDyObjList() {
        return adjPersonDyObjList;
    }

    public void setAdjPersonDyObjList(List<DynamicObject> adjPersonDyObjList) {
        this.adjPersonDyObjList = adjPersonDyObjList;
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }
}
