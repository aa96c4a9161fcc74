// Platform stand-in: the languages of the platform.
package kd.bos.lang;

/** Language codes. */
public enum Lang {
    zh_CN, zh_TW, en_US
}
