// Platform stand-in: how a bill is to be opened: its record and bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill's pkId is also its custom parameter "pkId" (a long id as a Long), as on the platform. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        Object value = super.getCustomParam(key);
        if (value == null && "pkId".equals(key) && pkId != null) {
            String text = String.valueOf(pkId);
            return (T) (text.matches("-?\\d+") ? Long.valueOf(text) : pkId);
        }
        return (T) value;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
