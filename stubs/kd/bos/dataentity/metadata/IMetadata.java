// Platform stand-in: a named piece of metadata.
package kd.bos.dataentity.metadata;

/** Anything of the metadata that has a name. */
public interface IMetadata {
    String getName();
}
