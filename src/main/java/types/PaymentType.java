package types;

/**
 * Kind of a money account; the code is its JSON "type".
 */
public enum PaymentType {
    NONE(0),
    REGISTER(1),
    BANK_ACCOUNT(2),
    WALLET(3),
    CASHBOX(4);

    private final int code;

    PaymentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PaymentType fromCode(int code) {
        for (PaymentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return NONE;
    }
}
