// Platform stand-in: listens to rows of an entry grid being selected (the plugins that implement it only register).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
