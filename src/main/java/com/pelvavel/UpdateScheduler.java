/*
 * A single Observable that tells its observers to update at a fixed interval once run is called.
 * Each tick is a TimerTask that calls notifyAllObservers on the Timer's background thread, so
 * observers' update methods run off the Swing thread. The class-level lock guards replacing and
 * cancelling the timer, and calling run again replaces the earlier schedule.
 */
package com.pelvavel;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * JobScheduler to start update tasks for a given time period. It is a singleton implemented as
 * double checked locking.
 *
 */
public class UpdateScheduler extends Observable {

  /**
   * Volatile so the double-checked lock in getInstance never publishes a half-built instance.
   */
  private static volatile UpdateScheduler instance = null;
  private volatile Timer timer;

  /**
   * Returns an instance of the UpdateScheduler.
   * 
   * @return an instance of the UpdateScheduler
   */
  public static UpdateScheduler getInstance() {
    if (instance == null) { // Erste Prüfung
      synchronized (UpdateScheduler.class) {
        if (instance == null) { // Zweite Prüfung
          instance = new UpdateScheduler();
        }
      }
    }
    return instance;
  }

  private UpdateScheduler() {
  }

  /**
   * Tasks to update the subscribed components.
   *
   */
  class UpdateTask extends TimerTask {

    UpdateTask() {
    }

    @Override
    public void run() {
      UpdateScheduler.getInstance().notifyAllObservers();
    }
  }

  /**
   * Inform all subscriber to carry out updates.
   */
  synchronized void notifyAllObservers() {
    // Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
    // flag afterwards.
    setChanged();
    notifyObservers();
  }

  /**
   * Run the job in an interval of the given time.
   *
   * @param periodSeconds the time interval
   */
  public void run(int periodSeconds) {
    synchronized (UpdateScheduler.class) {
      cancel();
      timer = new Timer();
      // For 30 seconds, the first tick comes after 30000 ms and then every 30000 ms. A value of
      // zero or less makes Timer.schedule throw IllegalArgumentException.
      timer.schedule(new UpdateTask(), (periodSeconds * 1000), (periodSeconds * 1000));
    }
  }

  /**
   * Terminate the schedule task.
   */
  public void cancel() {
    synchronized (UpdateScheduler.class) {
      // The old timer stays referenced after cancel. Calling Timer.cancel again has no effect, so
      // repeated calls are harmless.
      if (timer != null) {
        timer.cancel();
      }
    }
  }
}
