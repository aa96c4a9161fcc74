// Platform stand-in: a text field in several languages.
package kd.bos.entity.property;

/** A multi-language text field. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name);
    }
}
