// Outside module stand-in: writes the operation log of a form: who did which operation, with what outcome.
package kd.swc.hsbp.business.log;

import java.util.Date;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;

/**
 * Writes the operation log of a form: a record of entity {@value #LOG_ENTITY} in the store with the form, the
 * operation, its name, the outcome text (its %s filled with the arguments), the user and the time.
 */
public class SWCOpLogServiceHelper {
    /** The entity of the log records. */
    public static final String LOG_ENTITY = "swc_oplog";

    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, String billNo, MultiLangEnumBridge opDesc,
        String... args) {
        write(view, opKey, opName == null ? opKey : opName.loadKDString(), billNo, opDesc, args);
    }

    public static void addOpLog(IFormView view, String opKey, String billNo, MultiLangEnumBridge opDesc, String... args) {
        write(view, opKey, opKey, billNo, opDesc, args);
    }

    private static void write(IFormView view, String opKey, String opName, String billNo, MultiLangEnumBridge opDesc, String... args) {
        String desc = opDesc == null ? "" : opDesc.loadKDString();
        if (args != null && args.length > 0) {
            desc = String.format(desc, (Object[]) args);
        }
        DynamicObject log = new DynamicObject(new DynamicObjectType(LOG_ENTITY));
        log.set("formid", view == null ? null : view.getFormId());
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("billno", billNo);
        log.set("opdesc", desc);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        Store.save(log);
    }
}
