package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small rules of the adjustment confirmation pages: which client the page runs on and which form it opens there,
 * inserting a template variable into a rich text, the password rule of confirmation persons, and the signed-in
 * user's default printer (hcdm_adjprintsetting).
 */
public class AdjConfirmHelper {

    private static final int PASSWORD_MIN_LENGTH = 8;

    private static final int PASSWORD_MAX_LENGTH = 20;

    private AdjConfirmHelper() {
    }

    /**
     * Whether the client is a desktop browser: every client but mobile ones (a name holding "mobile", "h5" or
     * "app"); no client counts as desktop.
     */
    public static boolean isPcSource(String client) {
        // A missing or blank client counts as desktop.
        if (client == null || client.trim().isEmpty()) {
            return true;
        }
        // Locale.ROOT keeps the lower-casing independent of the server locale. The match is by
        // substring, so any name holding "app" counts as mobile.
        String name = client.toLowerCase(java.util.Locale.ROOT);
        return !(name.contains("mobile") || name.contains("h5") || name.contains("app"));
    }

    /**
     * The form to open for the client: the desktop form or the mobile one.
     */
    public static String formShowFormIdBySource(String client, String pcFormId, String mobileFormId) {
        return isPcSource(client) ? pcFormId : mobileFormId;
    }

    /**
     * Appends the variable "{caption}" to the text of the rich text editor of the view.
     */
    public static void setArgToContent(IFormView view, String caption, String richTextKey) {
        Control control = view.getControl(richTextKey);
        // Other control types, or a null caption, leave the view unchanged.
        if (!(control instanceof RichTextEditor) || caption == null) {
            return;
        }
        RichTextEditor editor = (RichTextEditor) control;
        String text = editor.getText();
        // A null text is treated as empty, so the result starts with the variable.
        editor.setText((text == null ? "" : text) + "{" + caption + "}");
    }

    /**
     * Whether a password keeps the rule: 8 to 20 characters with at least three of upper case letters, lower case
     * letters, digits and other characters.
     */
    public static boolean checkPassword(String password) {
        // Length is counted in UTF-16 chars.
        if (password == null || password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH) {
            return false;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        boolean other = false;
        for (char c : password.toCharArray()) {
            // Any whitespace fails the password, whatever else it holds.
            if (Character.isWhitespace(c)) {
                return false;
            }
            // Only ASCII letters and digits count as their own kinds. Any other character, such as
            // an accented letter, counts as "other".
            if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                other = true;
            }
        }
        // "abcDEF12" has lower, upper and digit, making 3 kinds, and passes. "abcdefg1" has 2
        // kinds and fails.
        int kinds = (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return kinds >= 3;
    }

    /**
     * The printer the signed-in user set for confirmation documents; null when none is set.
     */
    public static Long getDefaultPrinter() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject setting = QueryServiceHelper.queryOne("hcdm_adjprintsetting", "id,printer",
            new QFilter[] {new QFilter("user", "=", userId)});
        // A printer value of 0 is treated as unset, the same as having no setting row.
        if (setting == null || setting.getLong("printer") == 0L) {
            return null;
        }
        return setting.getLong("printer");
    }
}
