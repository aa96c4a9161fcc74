// Platform stand-in: the kinds of stored metadata.
package kd.bos.metadata.dao;

/** Entity or form metadata. */
public enum MetaCategory {
    Entity, Form
}
