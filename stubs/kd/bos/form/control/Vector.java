// Platform stand-in: a vector icon, which can be clicked.
package kd.bos.form.control;

public class Vector extends Control {
    public Vector(String key) {
        super(key);
    }
}
