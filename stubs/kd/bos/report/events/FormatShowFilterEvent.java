// Platform stand-in: the text that shows a report's filter conditions, which plugins may rewrite.
package kd.bos.report.events;

/** The formatted filter text. */
public class FormatShowFilterEvent {
    private String formatedFilterString;

    public FormatShowFilterEvent(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
