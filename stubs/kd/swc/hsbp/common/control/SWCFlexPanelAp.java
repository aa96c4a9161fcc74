// Outside module stand-in: a flex panel built in code with a builder.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * A flex panel built in code, by its key; controls are added to its items.
 */
public class SWCFlexPanelAp extends FlexPanelAp {
    /** Builds a panel of a key. */
    public static class Builder {
        private final SWCFlexPanelAp panel = new SWCFlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        public SWCFlexPanelAp build() {
            return panel;
        }
    }
}
