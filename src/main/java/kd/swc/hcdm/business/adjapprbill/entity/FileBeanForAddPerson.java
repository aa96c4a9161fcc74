package kd.swc.hcdm.business.adjapprbill.entity;

import java.io.Serializable;

/**
 * An adjustment file taken into a bill when persons are added: its id and number, and the name and employee number
 * of its person, for the messages about files that could not be added.
 */
public class FileBeanForAddPerson implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String personName;

    private String employeeNumber;

    /**
     * Leaves every field null. There are no setters, so such a bean stays empty.
     */
    public FileBeanForAddPerson() {
    }

    /**
     * This is the only way to fill the fields; the bean cannot change afterwards.
     */
    public FileBeanForAddPerson(Long id, String number, String personName, String employeeNumber) {
        this.id = id;
        this.number = number;
        this.personName = personName;
        this.employeeNumber = employeeNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPersonName() {
        return personName;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }
}
