package kd.swc.hcdm.common.enums;

/**
 * Business events of adjustment files and their salary records; the code is also stored as the data source
 * ("datasource") of a salary record. Codes 2 and 3 are records from a single candidate application and from an
 * approval bill.
 */
public enum EventTypeEnum {
    /** Records written by the initialisation (import) task. */
    INIT("1"),
    /** A salary record revised on the revision page. */
    SALARYADJRECORD_REVISION("4"),
    /** A salary record added on the revision page. */
    SALARYADJRECORD_REVISION_ADDNEW("5"),
    /** Files abandoned from the file list. */
    ADJFILE_ABANDON("6"),
    /** Files disabled from the file list. */
    ADJFILE_UNABLE("7");

    /**
     * Codes 2 and 3 already mark candidate application and approval bill records, so a new event
     * must not reuse them.
     */
    private final String code;

    EventTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
