// Platform stand-in: a plugin that hears the close callback of forms it showed.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent event) {
    }
}
