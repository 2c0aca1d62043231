package app.model;

import java.io.Serializable;

/**
 * The registration data of a fiscal register, passed between the registration screens and the
 * register's SDK as an intent extra.
 */
public class KktRegistrationData implements Serializable {
    private String regNumber = "";
    private String inn = "";
    private String address = "";

    /** The register's registration number at the tax service. */
    public String getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    /** The owner's taxpayer number (INN). */
    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    /** Where the register is used. */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
