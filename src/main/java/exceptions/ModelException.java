package exceptions;

import errors.ErrorCode;

/**
 * Thrown by the models when their JSON cannot be built.
 */
public class ModelException extends Exception {
    private final ErrorCode code;

    public ModelException(ErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
