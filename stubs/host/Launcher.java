package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import server.ScreenServer;

/**
 * Stand-in for the Android platform that starts the app: it starts the stand-in plant server on
 * its port, then has Robolectric build the launcher activity as the platform would (StartScreen).
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		ScreenServer server = new ScreenServer(args.length > 0 ? Integer.parseInt(args[0]) : 46100);
		server.start();
		Result result = JUnitCore.runClasses(StartScreen.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
