package errors;

/**
 * Why a model could not be turned into JSON.
 */
public enum ErrorCode {
    CREATE_FALL
}
