package com.selnolix.observers;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for observers: keeps a set of listeners and a context,
 * registers its observers on {@link #start()} and unregisters them on {@link #close()}.
 *
 */
public abstract class ComigoObserver<Listener extends ComigoObserverCallback> {
	
	public static final boolean SPEW = Log.isLoggable(ComigoObserver.class.getSimpleName(), Log.DEBUG);
	
    /**
     * A synchronized set; getListeners hands out a copy so callers iterate without holding its
     * lock.
     */
    private final Set<Listener> mListeners = Collections.synchronizedSet(new HashSet<Listener>());
    private boolean mIsStarted = true;
    private Context mContext;

    /* Constructor */
    protected ComigoObserver(Context context) {
        mContext = context;
    }

    /** Must be called once after construction. */
    public final void start() {
        // Hook first, then registration, so subclasses can prepare before callbacks arrive.
        mIsStarted = true;
        onStart();
        registerObservers(mContext);
    }
    /** Unregisters observers, drops all listeners and releases the context. */
    public final void close() {
        // Unregistering happens while the context is still set. Listeners and context are dropped
        // only afterwards, so getContext returns null after close.
        onClosed();
        unregisterObservers(mContext);
        mListeners.clear();
        mContext = null;
        mIsStarted = false;
    }
    
    public boolean addListener(Listener listener) {
        boolean success;
    	// Null is rejected with false. A listener already present also yields false, since the set
    	// ignores duplicates.
    	if (listener != null) {
            success = mListeners.add(listener);
        } else {
        	success = false;
        }
    	return success;
    }
    public boolean removeListener(Listener listener) {
        boolean success;
    	if (listener != null) {
            success = mListeners.remove(listener);
        } else {
        	success = false;
        }
    	return success;
    }
    
    /** Return whether has been closed yet. */
    public final boolean isClosed() {
        return !mIsStarted;
    }
    /** The context given at construction; null after close. */
    protected final Context getContext() {
        return mContext;
    }
    /** Copy of the registered listeners. */
    protected final Collection<Listener> getListeners() {
        synchronized (mListeners) {
            return new HashSet<Listener>(mListeners);
        }
    }

    /** Start observers, register any callbacks with the observee's context. */
    protected abstract void registerObservers(Context context);
    /** Stop observers and unregister any callbacks with the observee's context. */
    protected abstract void unregisterObservers(Context context);

    protected final void assertIsOpen() {
        if (isClosed()) {
            // Throws an Error, not an Exception, so ordinary catch (Exception) blocks do not
            // intercept it.
            throw new IllegalAccessError("observer is closed!");
        }
    }
    protected void onStart() {       
    }
    protected void onClosed() {        
    }
}
