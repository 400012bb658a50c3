// Stand-in for the host's lifecycle base class: start and stop run doStart and doStop and track the state.
package org.sonatype.nexus.common.stateguard;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;

/**
 * A component with a lifecycle: new, started, stopped, and started again.
 */
public abstract class StateGuardLifecycleSupport
{
  protected final Logger log = Loggers.getLogger(getClass());

  private String state = State.NEW;

  public synchronized void start() throws Exception {
    if (!State.STARTED.equals(state)) {
      doStart();
      state = State.STARTED;
    }
  }

  public synchronized void stop() throws Exception {
    if (State.STARTED.equals(state)) {
      doStop();
      state = State.STOPPED;
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }

  /**
   * The states.
   */
  public static final class State
  {
    public static final String NEW = "NEW";

    public static final String STARTED = "STARTED";

    public static final String STOPPED = "STOPPED";

    private State() {
    }
  }
}
