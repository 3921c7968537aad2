/*
 * Drives the Connector activity, and MainActivity where a test starts from the plant list, under
 * Robolectric. All tests of the class share one ScreenServer on port 46100. Before each test, a
 * private static field is cleared through reflection so AppState is rebuilt, and its preferences
 * are wiped. A plant, mode or keep-connection flag therefore never carries over from one test to
 * the next. Results show up through background threads and the main looper, so await runs queued
 * main-looper work and polls a condition for up to 15 s. Checks read the bitmap in the shared
 * image view, public Connector fields and the latest alert dialog.
 */
package it.valtenex.appwebclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import app.settings.PlantSettings;
import app.ui.AppState;
import app.ui.StringIds;
import app.ui.ViewIds;
import server.ScreenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectorTest {

	private static ScreenServer server;
	private ActivityController<Connector> controller;
	private Connector connector;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 46100 matches the default plant's stored port, so tapping that plant in the list
		// reaches this server.
		server = new ScreenServer(46100);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void resetState() throws Exception {
		// Nulling the static field makes the next getInstance build a new state object with no
		// plant, view or mode left over.
		Field instance = AppState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppState.getInstance().preferences = RuntimeEnvironment.getApplication().getSharedPreferences("connector", 0);
		AppState.getInstance().preferences.edit().clear().commit();
	}

	@After
	public void finish() {
		// JUnit uses a new test object for each test, so controller stays null when a test opened
		// no Connector.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Each round runs the work queued on the main looper, where results from background threads
	 * are delivered, and then checks the condition. Fails once 15 s have passed.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Builds a plant with id 9, named "Test plant", on localhost. Only the user, password, start
	 * screen, port and timeout change between tests.
	 */
	private static PlantSettings plant(String user, String password, String screen, int port, int timeout) {
		return PlantSettings.create(9, "Test plant", "localhost", String.valueOf(port), screen, user, password, null, timeout, 1, 1, 0, 0, 0);
	}

	/**
	 * The plant is set in AppState before setup, so the new activity finds it when it starts.
	 */
	private Connector open(PlantSettings plant) {
		AppState.getInstance().connectedPlant = plant;
		controller = Robolectric.buildActivity(Connector.class).setup();
		connector = controller.get();
		return connector;
	}

	/**
	 * Returns null until some bitmap is shown. Tests spot a new screen image by comparing Bitmap
	 * references.
	 */
	private Bitmap shown() {
		BitmapDrawable drawable = (BitmapDrawable) AppState.getInstance().imageView.getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	private void awaitScreen() throws InterruptedException {
		await(() -> connector.connected && shown() != null);
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The title must match exactly and the message only by prefix, because some messages end with
	 * extra text such as a quoted name.
	 */
	private static void awaitAlert(int title, String message) throws InterruptedException {
		await(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && text(title).equals(shadowOf(alert).getTitle().toString())
					&& shadowOf(alert).getMessage().toString().startsWith(message);
		});
	}

	@Test
	public void tappingTheDefaultPlantOpensItsScreenAndPollsForUpdates() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(ViewIds.plantList);
		// A dialog is showing right after the tap, and Connector is started only later.
		// Robolectric records the Intent without launching it, so the test builds the Connector
		// from that Intent itself.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Connector.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(Connector.class, started).setup();
		connector = controller.get();
		awaitScreen();
		// A session id other than 0 and the server value "Main" show the login succeeded. The
		// first image is 320 by 240.
		assertTrue(connector.sessionId != 0);
		assertEquals("Main", connector.lastServerValue);
		assertEquals(320, shown().getWidth());
		assertEquals(240, shown().getHeight());
		Bitmap first = shown();
		// Navigating with 40 brings a new bitmap object whose height is still 240.
		connector.sendNavigate(40);
		await(() -> shown() != first);
		assertEquals(240, shown().getHeight());
	}

	@Test
	public void aWrongUserPasswordOrStartScreenGivesItsAlert() throws Exception {
		open(plant("nobody", "plant", "Main", 46100, 10000));
		// Each case opens a new Connector after finish() tears down the one before. The third case
		// expects the start-screen name quoted at the end of the message and leaves the activity
		// disconnected.
		awaitAlert(StringIds.loginFailedTitle, text(StringIds.unknownUserMessage));
		finish();
		open(plant("operator", "wrong", "Main", 46100, 10000));
		awaitAlert(StringIds.loginFailedTitle, text(StringIds.wrongPasswordMessage));
		finish();
		open(plant("operator", "plant", "Nowhere", 46100, 10000));
		awaitAlert(StringIds.screenErrorTitle, text(StringIds.screenOpenFailedMessage) + " 'Nowhere'");
		assertFalse(connector.connected);
	}

	@Test
	public void textAskedByTheServerIsTypedAndSent() throws Exception {
		open(plant("operator", "plant", "Main", 46100, 10000));
		awaitScreen();
		connector.sendNavigate(40);
		// Two navigations and a select with 13 lead the server to ask for text. The request is
		// shown as an AlertDialog titled with enterTextTitle.
		connector.sendNavigate(40);
		connector.sendSelect(13);
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && dialog.isShowing()
					&& text(StringIds.enterTextTitle).equals(shadowOf((AlertDialog) dialog).getTitle().toString());
		});
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		Bitmap before = shown();
		((EditText) shadowOf(input).getView()).setText("42.5");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shown() != before);
		// After OK, a new bitmap arrives and no other alert may be showing in place of the input
		// dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != input && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The server rejects an empty text, and this shows up as a communication error alert.
		connector.sendTextInput("");
		awaitAlert(StringIds.communicationErrorTitle, text(StringIds.textRejectedMessage));
	}

	@Test
	public void commandsAndServerEventsTakeTheirBranches() throws Exception {
		open(plant("operator", "plant", "Main", 46100, 10000));
		awaitScreen();
		// Command 113 makes the server report "Alarms", and the next image is 200 pixels high.
		connector.sendCommand(113);
		await(() -> "Alarms".equals(connector.lastServerValue));
		await(() -> shown().getHeight() == 200);
		connector.sendNavigate(99);
		// Key 99 brings a server error whose detail is appended in parentheses.
		awaitAlert(StringIds.serverErrorTitle, text(StringIds.serverReportedErrorMessage) + " (unknown key 99)");
		int session = connector.sessionId;
		// Command 27 ends the session. Connector turns disconnected, resets sessionId to 0 and
		// shows the closed alert, and the server no longer knows the session.
		connector.sendCommand(27);
		awaitAlert(StringIds.connectionTitle, text(StringIds.sessionClosedMessage));
		assertFalse(connector.connected);
		assertEquals(0, connector.sessionId);
		assertFalse(server.hasSession(session));

		// The menu item hides the action bar. The test then waits until the connection and a
		// bitmap are back.
		shadowOf(connector).clickMenuItem(ViewIds.connectorMenuItem);
		assertFalse(connector.getActionBar().isShowing());
		awaitScreen();
	}

	@Test
	public void backAndStopCloseTheSessionUnlessItIsKept() throws Exception {
		open(plant("operator", "plant", "Main", 46100, 10000));
		awaitScreen();
		int session = connector.sessionId;
		// By default, stopping the activity disconnects and the server drops the session.
		controller.pause().stop();
		assertFalse(connector.connected);
		assertFalse(server.hasSession(session));

		// With "keepco" set to 1, a stop keeps both the connection and the server session. Back
		// still closes them and finishes the activity.
		AppState.getInstance().preferences.edit().putInt("keepco", 1).commit();
		controller.start().resume();
		awaitScreen();
		session = connector.sessionId;
		controller.pause().stop();
		assertTrue(connector.connected);
		assertTrue(server.hasSession(session));

		controller.start().resume();
		connector.onBackPressed();
		assertFalse(connector.connected);
		assertFalse(server.hasSession(session));
		assertTrue(connector.isFinishing());
	}

	@Test
	public void twoFingersZoomAndAnUpdateKeepsTheZoom() throws Exception {
		open(plant("operator", "plant", "Main", 46100, 10000));
		awaitScreen();
		TouchImageView view = AppState.getInstance().imageView;
		assertFalse(view.isZoomed());
		// Spreads two fingers from 40 to 200 pixels on each side of the centre.
		pinch(view, 40, 200);
		assertTrue(view.isZoomed());
		float[] zoomed = new float[9];
		view.getImageMatrix().getValues(zoomed);
		Bitmap before = shown();
		connector.sendNavigate(40);
		await(() -> shown() != before);
		assertTrue(view.isZoomed());
		float[] after = new float[9];
		view.getImageMatrix().getValues(after);
		// Element 0 of the 3x3 matrix values is the x scale, which must be the same after the new
		// image.
		assertEquals(zoomed[0], after[0], 0.001f);
	}

	/**
	 * The first finger goes down alone. Step 0 puts the second pointer down, with index 1 shifted
	 * into the action, and steps 1 to 10 are moves. The half spread grows linearly: step 5 gives
	 * 40 + 160 * 5 / 10 = 120 pixels on each side of the centre. Event times advance 20 ms per
	 * step.
	 */
	private static void pinch(TouchImageView view, float from, float to) {
		long time = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float x = view.getWidth() / 2f;
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[1].id = 1;
		view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x - from, y, 0));
		for (int step = 0; step <= 10; step++) {
			float half = from + (to - from) * step / 10f;
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = x - half;
			coords[0].y = y;
			coords[1].x = x + half;
			coords[1].y = y;
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.onTouchEvent(MotionEvent.obtain(time, time + 20 * step, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
		}
	}

	@Test
	public void anUnreachablePlantAndASilentServerGiveTheirAlerts() throws Exception {
		// Binding and closing gives a port with nothing listening, so connecting there is refused.
		ServerSocket silent = new ServerSocket(0);
		int port = silent.getLocalPort();
		silent.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppState.getInstance().connectedPlant = null;
		// Points every stored plant at the closed port, then reloads the list so the tap uses the
		// new port.
		app.settings.SettingsDatabase db = app.settings.SettingsDatabase.getInstance(main);
		db.open();
		db.executeSql("UPDATE tblSettings SET ServerPort = '" + port + "'");
		db.close();
		AppState.getInstance().listScreen.reloadList(false);
		ListView list = (ListView) main.findViewById(ViewIds.plantList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		awaitAlert(StringIds.connectionTitle, text(StringIds.serverUnreachableMessage));
		// No Connector is started when the server cannot be reached.
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);

		silent = new ServerSocket(0);
		final ServerSocket listening = silent;
		// The listener accepts and reads but never replies, so the login waits out the 1500 ms
		// timeout given below.
		new Thread(() -> {
			try {
				Socket s = listening.accept();
				s.getInputStream().read(new byte[4096]);
			} catch (Exception e) {
				// the test closes it
			}
		}).start();
		long start = System.currentTimeMillis();
		open(plant("operator", "plant", "Main", silent.getLocalPort(), 1500));
		awaitAlert(StringIds.timeoutTitle, text(StringIds.noReplyMessage) + " 'localhost'");
		// The timeout alert must not come before 1500 ms have passed.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertFalse(connector.connected);
		silent.close();
	}
}
