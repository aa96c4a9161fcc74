// Platform stand-in: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, NewWindow, InContainer, Floating, InCurrentForm, NewTabPage
}
