/*
 * Schedules an event for a transport off the caller's thread. send hands the work to the executor.
 * scheduleEvent looks up a backend by transport.b(), lets that backend produce the prepared event,
 * and passes the storing and upload scheduling to guard.e. It then calls callback.a with null on
 * success or with the exception on failure.
 */
package app.transport;

import U0.h_2;

import W0.i_2;
import W0.p_2;
import W0.t_2;

import X0.e_2;
import X0.m_2;

import d1.x_2;

import e1.d_2;

import f1.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultScheduler implements Scheduler {
    private static final Logger LOG = Logger.getLogger(t_2.class.getName());
    private final Executor executor;
    private final e_2 backends;
    private final x_2 uploader;
    private final d_2 eventStore;
    private final b_2 guard;

    public DefaultScheduler(Executor executor, e_2 backends, x_2 uploader, d_2 eventStore, b_2 guard) {
        this.executor = executor;
        this.backends = backends;
        this.uploader = uploader;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    @Override
    public void send(p_2 transport, i_2 event, h_2 callback) {
        final DefaultScheduler self = this;
        this.executor.execute(() -> self.scheduleEvent(transport, callback, event));
    }

    private void scheduleEvent(p_2 transport, h_2 callback, i_2 event) {
        try {
            m_2 backend = this.backends.get(transport.b());
            // An unknown backend name ends here, with an IllegalArgumentException given to the
            // callback and nothing stored.
            if (backend == null) {
                String errMsg = String.format("Transport backend '%s' is not registered", transport.b());
                LOG.warning(errMsg);
                callback.a(new IllegalArgumentException(errMsg));
                return;
            }

            i_2 prepared = backend.b(event);
            final DefaultScheduler self = this;
            this.guard.e(() -> self.persistAndSchedule(transport, prepared));

            // Reached once guard.e returns without throwing; any exception from the lookup, the
            // preparation or guard.e goes to the catch instead.
            callback.a(null);
        } catch (Exception ex) {
            LOG.warning("Error scheduling event " + ex.getMessage());
            callback.a(ex);
        }
    }

    /**
     * Stores the event, then calls uploader.a with the transport and 1; the null return fits the
     * lambda passed to guard.e.
     */
    private Object persistAndSchedule(p_2 transport, i_2 event) {
        this.eventStore.Q(transport, event);
        this.uploader.a(transport, 1);
        return null;
    }
}
