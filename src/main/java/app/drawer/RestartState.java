package app.drawer;

import java.util.HashMap;

/**
 * Maintains a state for an activity across restarts.
 */
public class RestartState {
	/** The restart version. */
	public long version = 0;
	/** Arbitrary stored data. */
	public Object data = null;
	/** Additional named values. */
	public HashMap<String, Object> extras = new HashMap<>();
}
