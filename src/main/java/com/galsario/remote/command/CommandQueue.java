/*
 * Observable store of pending commands plus a status code and an error string, shared as a lazily
 * created singleton. Producers call enqueue, which appends under the object lock and then notifies
 * observers with no argument. Consumers take a copy with getCommands and later pass that batch to
 * removeCommands, so commands added in between stay queued. setStatus notifies with the new status
 * only when it differs, and reset clears everything without notifying.
 */
package com.galsario.remote.command;

import com.galsario.fulong.json.FulongCommandJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandQueue extends Observable {

    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built queue.
     */
    private static volatile CommandQueue instance;

    private int status = 0;
    private String error = null;
    private List<FulongCommandJson> commands = new ArrayList<>();

    public static CommandQueue getInstance() {
	if(null == instance) {
	    synchronized(CommandQueue.class) {
		if(null == instance) {
		    instance = new CommandQueue();
		}
	    }
	}
	return instance;
    }

    public void setStatus(int status) {
	boolean changed = false;
	synchronized(this) {
	    if(status != this.status) {
		this.status = status;
		changed = true;
	    }
	}

	// Observers are notified after the lock is released, so they run on the caller's thread
	// without holding the queue's monitor.
	if(changed) {
	    setChanged();
	    notifyObservers(this.status);
	}
    }

    public synchronized void setError(String error) {
	// Compares references, not text, so a new string with the same content still replaces the old
	// one and is logged again.
	if(this.error != error) {
	    this.error = error;
	    logger.trace("error:{}", this.error);
	}
    }

    public void enqueue(FulongCommandJson rpcCommand) {
	if(null == rpcCommand) {
	    return;
	}
	synchronized(this) {
	    commands.add(rpcCommand);
	}
	setChanged();
	notifyObservers();
    }

    public synchronized boolean removeCommands(List<FulongCommandJson> commands) {
	// Removes every element equal to any in the given list and returns true if anything was
	// removed.
	return this.commands.removeAll(commands);
    }

    public synchronized List<FulongCommandJson> getCommands() {
	// Returns a copy so callers can iterate without holding the lock while enqueue keeps adding.
	return new ArrayList<>(this.commands);
    }

    public synchronized int getStatus() {
	return status;
    }

    public synchronized String getError() {
	return error;
    }

    public synchronized void reset() {
	status = 0;
	error = null;
	commands.clear();
    }

    @Override
    public void addObserver(Observer observer) {
	super.addObserver(observer);
	setChanged();
	// Calls the new observer at once with a null argument so it can read the current state without
	// waiting for the next change.
	observer.update(this, null);
    }
}
