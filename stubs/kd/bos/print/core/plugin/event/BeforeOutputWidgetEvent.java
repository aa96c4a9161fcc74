// Platform stand-in: a widget of a print template about to be output; the plugin may hide it.
package kd.bos.print.core.plugin.event;

/** The widget's key and whether it is hidden. */
public class BeforeOutputWidgetEvent {
    private final String widgetKey;
    private boolean hidden;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
