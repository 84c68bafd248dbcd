/*
 * Stand-in for the club's web service (not reachable here). Placeholder: the full server comes next.
 */
package webservice;

public class StubServer {
	public static synchronized void startOnce() {
	}
}
