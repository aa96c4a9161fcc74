// Platform stand-in: the base of the plugins of an import's start form: an uploaded file fills the file fields,
// and the import permission is checked against the signed-in user's permissions.
package kd.bos.form.plugin;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    /** A file uploaded: its url and name go to "filepath" and "filename", and the file panel shows. */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        String url = String.valueOf(urls[0]);
        getModel().setValue("filepath", url);
        getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        getView().setVisible(Boolean.TRUE, "filepanel");
        getView().setVisible(Boolean.FALSE, "uploadpanel");
    }

    /** Whether the user holds the permission item on the entity; a failure is written to the parameter's result. */
    protected boolean validatePermission(ImportPermissionParam param) {
        String entity = param.getRealEntityId() == null || param.getRealEntityId().isEmpty() ? param.getCurrentEntityId()
            : param.getRealEntityId();
        boolean allowed = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), param.getBizAppId(), entity,
            param.getPermissionItemId());
        if (!allowed && param.getResult() != null) {
            param.getResult().setSuccess(false);
            param.getResult().setMessage("no permission to " + param.getOperateName() + " " + entity);
        }
        return allowed;
    }

    /** Shows why the permission check failed. */
    protected void doFailCheckRight(OperationResult result) {
        getView().showErrorNotification(result.getMessage());
    }
}
