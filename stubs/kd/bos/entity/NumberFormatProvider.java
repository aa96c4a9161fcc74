// Platform stand-in: number formats used when data is exported.
package kd.bos.entity;

/** The formats of exported numbers (the stand-in keeps the defaults). */
public class NumberFormatProvider {
}
