/*
 * Deprecated empty class with no members and no behaviour.
 */
package kd.swc.hcdm.formplugin.salarystandard;

@Deprecated
public class PropertyChangedService {
}
