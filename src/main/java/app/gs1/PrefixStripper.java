/*
 * Gives isCompositeCode a one-argument function for mapping its sequence of field matches to
 * strings. invoke casts its argument to MatchResult and delegates to stripPrefix, and one shared
 * instance serves every call.
 */
package app.gs1;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;

// Drops the first two characters of a match's value.
final class PrefixStripper extends Lambda implements Function1 {
    public static final PrefixStripper instance = new PrefixStripper();

    PrefixStripper() {
        // Passes arity 1 to Lambda, which matches the single invoke argument.
        super(1);
    }

    public final String stripPrefix(MatchResult match) {
        return match.getValue().substring(2);
    }

    @Override
    public Object invoke(Object obj) {
        return stripPrefix((MatchResult) obj);
    }
}
