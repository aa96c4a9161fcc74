// Platform stand-in: listens to item clicks of a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
