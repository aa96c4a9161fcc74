// Platform stand-in: how grave a validation message is.
package kd.bos.entity.validate;

/** Levels of validation messages. */
public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
