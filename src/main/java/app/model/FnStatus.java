package app.model;

import java.io.Serializable;

/**
 * The state of the fiscal storage of the register: a status code (-1 unknown, 1 ready for
 * registration), the storage number and the register's serial.
 */
public class FnStatus implements Serializable {
    private final int status;
    private final String fnNumber;
    private final String kktSerial;

    public FnStatus() {
        this(-1, "", "");
    }

    public FnStatus(FnStatus other) {
        this(other.status, other.fnNumber, other.kktSerial);
    }

    public FnStatus(int status, String fnNumber, String kktSerial) {
        this.status = status;
        this.fnNumber = fnNumber;
        this.kktSerial = kktSerial;
    }

    public int getStatus() { return status; }
    public String getFnNumber() { return fnNumber; }
    public String getKktSerial() { return kktSerial; }
}
