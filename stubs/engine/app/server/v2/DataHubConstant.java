// Stand-in for the ad engine's constants: the action of the engine's deep-link intents.
package engine.app.server.v2;

public class DataHubConstant {
    public static final String e = "engine.app.action.DEEPLINK";
}
