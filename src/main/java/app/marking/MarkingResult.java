/*
 * Wraps the Bundle from a marking check in one of two result kinds, MarkingReceived or
 * MarkingCancelled. Each nested subclass keeps the bundle it was given and builds equals, hashCode
 * and toString on it. Instances can only be built through these subclasses, because the base's
 * no-argument constructor is private.
 */
package app.marking;

import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class MarkingResult {

    private final Bundle args;

    /**
     * Subclasses reach the private constructor through this one by passing null. The marker itself
     * is ignored.
     */
    public MarkingResult(DefaultConstructorMarker marker) {
        this();
    }

    private MarkingResult() {
        // The base keeps its own new empty Bundle, but each subclass overrides getArgs to return
        // the bundle passed to it.
        args = new Bundle();
    }

    public abstract Bundle getArgs();

    public static final class MarkingReceived extends MarkingResult {

        private final Bundle args;

        public MarkingReceived(Bundle args) {
            super(null);
            Intrinsics.checkNotNullParameter(args, "args");
            this.args = args;
        }

        @Override
        public Bundle getArgs() {
            return this.args;
        }

        @Override
        public boolean equals(Object o) {
            // Two results of the same kind are equal when Intrinsics.areEqual, which calls
            // Bundle.equals, holds for their bundles.
            if (this == o) return true;
            if (o instanceof MarkingReceived) {
                MarkingReceived b_ = (MarkingReceived) o;
                if (Intrinsics.areEqual(getArgs(), b_.getArgs())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the bundle so that hashCode stays consistent with equals.
            return getArgs().hashCode();
        }

        @Override
        public String toString() {
            return "MarkingReceived(args=" + this.args + ")";
        }
    }

    public static final class MarkingCancelled extends MarkingResult {

        private final Bundle args;

        public MarkingCancelled(Bundle args) {
            super(null);
            Intrinsics.checkNotNullParameter(args, "args");
            this.args = args;
        }

        @Override
        public Bundle getArgs() {
            return this.args;
        }

        @Override
        public boolean equals(Object o) {
            // Equality mirrors MarkingReceived: same kind and bundles equal by Bundle.equals.
            if (this == o) return true;
            if (o instanceof MarkingCancelled) {
                MarkingCancelled a_ = (MarkingCancelled) o;
                if (Intrinsics.areEqual(getArgs(), a_.getArgs())) {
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
