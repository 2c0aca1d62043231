package w0;

import java.util.regex.Pattern;

/**
 * Format checks for text the user or the system gives.
 */
public final class EmailValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private EmailValidator() {
    }

    /** Whether text is an e-mail address (name@domain.tld). */
    public static boolean isValid(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isIpv4Address(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
