package app.marking;

import android.os.Bundle;

import v4.g_2;
import v4.k_2;

public abstract class MarkingResult {

    private final Bundle args;

    /**
     * The argument is never read, so both nested subclasses pass null.
     */
    public MarkingResult(g_2 marker) {
        this();
    }

    private MarkingResult() {
        args = new Bundle();
    }

    public abstract Bundle getArgs();

    /**
     * Keeps its own args; getArgs returns this field.
     */
    public static final class MarkingReceived extends MarkingResult {

        private final Bundle args;

        public MarkingReceived(Bundle args) {
            super(null);
            k_2.f(args, "args");
            this.args = args;
        }

        @Override
        public Bundle getArgs() {
            return this.args;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equal only to another MarkingReceived, so it never equals a MarkingCancelled holding
            // the same args.
            if (o instanceof MarkingReceived) {
                MarkingReceived b_ = (MarkingReceived) o;
                if (k_2.a(getArgs(), b_.getArgs())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hash comes from the Bundle object, so equal results must share a Bundle whose
            // hashCode agrees.
            return getArgs().hashCode();
        }

        @Override
        public String toString() {
            return "MarkingReceived(args=" + this.args + ")";
        }
    }

    /**
     * Same shape as MarkingReceived, but a distinct type, so a listener can tell cancellation
     * apart.
     */
    public static final class MarkingCancelled extends MarkingResult {

        private final Bundle args;

        public MarkingCancelled(Bundle args) {
            super(null);
            k_2.f(args, "args");
            this.args = args;
        }

        @Override
        public Bundle getArgs() {
            return this.args;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equal only to another MarkingCancelled, never to a MarkingReceived with the same
            // args.
            if (o instanceof MarkingCancelled) {
                MarkingCancelled a_ = (MarkingCancelled) o;
                if (k_2.a(getArgs(), a_.getArgs())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return getArgs().hashCode();
        }

        @Override
        public String toString() {
            return "MarkingCancelled(args=" + this.args + ")";
        }
    }
}
