package app.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's promise. It settles once, with a value (resolve) or an error (reject). Callbacks added
 * before it settles run on the main looper; callbacks added afterwards run at once.
 */
public class PrintResult {
    public interface Then { Object apply(Object value); }
    public interface Fail { void accept(Object error); }
    public interface TaskSupplier { PrintResult get(); }

    private static final Logger log = LoggerFactory.getLogger(PrintResult.class);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean settled;
    private boolean failed;
    private Object value;

    public static PrintResult resolved(Object value) {
        return new PrintResult().resolve(value);
    }

    public static PrintResult rejected(Object error) {
        return new PrintResult().reject(error);
    }

    /** Resolves with the values in argument order, or rejects with the first error. */
    public static PrintResult all(PrintResult... results) {
        PrintResult all = new PrintResult();
        Object[] values = new Object[results.length];
        AtomicInteger left = new AtomicInteger(results.length);
        if (results.length == 0) {
            all.resolve(values);
        }
        for (int i = 0; i < results.length; i++) {
            int index = i;
            results[i].then(v -> {
                values[index] = v;
                if (left.decrementAndGet() == 0) {
                    all.resolve(values);
                }
                return null;
            }).fail(all::reject);
        }
        return all;
    }

    /**
     * Runs the tasks one after another, delayMs apart, or all at once when parallel. Resolves with
     * their values in order; the first rejection rejects the run and stops the tasks not started.
     */
    public static PrintResult runTasks(boolean parallel, int delayMs, TaskSupplier... tasks) {
        if (parallel) {
            PrintResult[] started = new PrintResult[tasks.length];
            for (int i = 0; i < tasks.length; i++) {
                started[i] = tasks[i].get();
            }
            return all(started);
        }
        PrintResult run = new PrintResult();
        runTask(run, tasks, new Object[tasks.length], 0, delayMs);
        return run;
    }

    private static void runTask(PrintResult run, TaskSupplier[] tasks, Object[] values, int index, int delayMs) {
        if (index == tasks.length) {
            run.resolve(values);
            return;
        }
        tasks[index].get().then(v -> {
            values[index] = v;
            mainHandler.postDelayed(() -> runTask(run, tasks, values, index + 1, delayMs), index + 1 < tasks.length ? delayMs : 0);
            return null;
        }).fail(run::reject);
    }

    public PrintResult resolve(Object value) {
        return settle(false, value);
    }

    public PrintResult reject(Object error) {
        return settle(true, error);
    }

    /**
     * f gets the value. What it returns, or the outcome of a PrintResult it returns, settles the
     * returned result; an error, or an exception thrown by f, rejects it.
     */
    public PrintResult then(Then f) {
        return chain(f, false);
    }

    /** Like then, but f runs on either outcome and gets the value or the error. */
    public PrintResult continueWith(Then f) {
        return chain(f, true);
    }

    public PrintResult fail(Fail f) {
        whenSettled(() -> {
            if (failed) {
                f.accept(value);
            }
        });
        return this;
    }

    private PrintResult chain(Then f, boolean always) {
        PrintResult next = new PrintResult();
        whenSettled(() -> {
            if (failed && !always) {
                next.reject(value);
                return;
            }
            Object result;
            try {
                result = f.apply(value);
            } catch (RuntimeException e) {
                log.warn("Callback failed. {}", e.getLocalizedMessage(), e);
                next.reject(e.getLocalizedMessage());
                return;
            }
            if (result instanceof PrintResult) {
                PrintResult inner = (PrintResult) result;
                inner.whenSettled(() -> next.settle(inner.failed, inner.value));
            } else {
                next.resolve(result);
            }
        });
        return next;
    }

    private PrintResult settle(boolean failed, Object value) {
        synchronized (this) {
            if (settled) {
                return this;
            }
            settled = true;
            this.failed = failed;
            this.value = value;
        }
        Runnable notify = () -> {
            for (Runnable listener : listeners) {
                listener.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mainHandler.post(notify);
        }
        return this;
    }

    private void whenSettled(Runnable listener) {
        synchronized (this) {
            if (!settled) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }
}
