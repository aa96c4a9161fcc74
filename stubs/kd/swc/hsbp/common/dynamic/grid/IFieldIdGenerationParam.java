// Outside module stand-in: what makes the key of a field generated at run time.
package kd.swc.hsbp.common.dynamic.grid;

/**
 * What makes the key of a field generated at run time (a dynamic column of a grid or a field of a panel).
 */
public interface IFieldIdGenerationParam {
    String generateKey();
}
