package z9.webapp.servlets.jsonapi;

/**
 * The web application's sessions.
 */
public class WebAppSessionTracker {
}
