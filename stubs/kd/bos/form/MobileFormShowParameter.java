// Platform stand-in: how a form is to be opened on a mobile client.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
