// Platform stand-in: the design metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/** A panel of controls. */
public class FlexPanelAp extends ContainerAp<Container> {
    @Override
    protected String getType() {
        return "flexpanel";
    }

    @Override
    protected Container newControl() {
        return new Container();
    }
}
