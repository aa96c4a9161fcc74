/*
 * Immutable key of nine text values taken from an import row, with value equality so that a hash
 * set can spot a row repeated in one import. equals and hashCode read the same nine fields, and
 * because every field is final the hash cannot change while the object sits in a set.
 */
package kd.swc.hcdm.common.entity.adjfile;

import java.util.Objects;

/**
 * The values that identify an imported adjustment file row: two rows with equal values would create the same file,
 * so an import keeps these in a set to reject repeats.
 */
public class AdjFileImportEntity {

    private final String personNumber;
    private final String orgName;
    private final String countryName;
    private final String stdscmName;
    private final String biznumber;
    private final String depcytypeName;
    private final String adminorgNumber;
    private final String empgroupName;
    private final String bsed;

    public AdjFileImportEntity(String personNumber, String orgName, String countryName, String stdscmName,
        String biznumber, String depcytypeName, String adminorgNumber, String empgroupName, String bsed) {
        this.personNumber = personNumber;
        this.orgName = orgName;
        this.countryName = countryName;
        this.stdscmName = stdscmName;
        this.biznumber = biznumber;
        this.depcytypeName = depcytypeName;
        this.adminorgNumber = adminorgNumber;
        this.empgroupName = empgroupName;
        this.bsed = bsed;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Also returns false for a null argument, since instanceof is false for null.
        if (!(other instanceof AdjFileImportEntity)) {
            return false;
        }
        AdjFileImportEntity that = (AdjFileImportEntity) other;
        // Objects.equals treats two nulls as equal, so two rows that both leave a column blank
        // still match; rows that differ in any one value, such as only bsed, stay distinct.
        return Objects.equals(personNumber, that.personNumber) && Objects.equals(orgName, that.orgName)
            && Objects.equals(countryName, that.countryName) && Objects.equals(stdscmName, that.stdscmName)
            && Objects.equals(biznumber, that.biznumber) && Objects.equals(depcytypeName, that.depcytypeName)
            && Objects.equals(adminorgNumber, that.adminorgNumber) && Objects.equals(empgroupName, that.empgroupName)
            && Objects.equals(bsed, that.bsed);
    }

    /**
     * Must hash exactly the fields that equals compares; if one list changes without the other,
     * equal rows can land in different buckets and a repeated row would slip past the set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(personNumber, orgName, countryName, stdscmName, biznumber, depcytypeName, adminorgNumber,
            empgroupName, bsed);
    }
}
