/*
 * Shows a remote server's screen as a bitmap and sends the user's keys, commands and text back
 * over a socket messaging connection. onStart measures the display and calls connect, which sets
 * up the socket engine, starts a timer that dispatches messages every 100 ms and sends a login
 * request. onReply then drives the session: a successful login requests the server variable, and
 * that reply and every later poll reply answer with an acknowledgement that asks for the next
 * image, so polling continues for as long as pollingActive stays true. Images are merged in
 * handleImageData and shown on the UI thread through BitmapUpdateTask. Timeouts and send errors
 * arrive in onEvent and onPacket, which either resend the last request from packetBuffer or close
 * the session. The views, the action bar and this activity are shared with other classes through
 * the AppState singleton.
 */
package it.valtenex.appwebclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import app.messaging.EventHandler;
import app.messaging.MessageBroker;
import app.messaging.MessageCallback;
import app.messaging.MessageListener;
import app.messaging.MessengerException;
import app.messaging.Packet;

import app.pool.IntHolder;

import app.transfer.SocketEngine;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import app.ui.ActionIds;
import app.ui.AppState;
import app.ui.AttrIds;
import app.ui.IconIds;
import app.ui.LayoutIds;
import app.ui.StringIds;
import app.ui.StyleIds;
import app.ui.ViewIds;

/**
 * Implements all three messaging callback interfaces so that sendRequest can pass this one object
 * as the reply, timeout and error handler.
 */
public class Connector extends Activity implements MessageCallback, EventHandler, MessageListener {
	private ProgressDialog progressDialog;
	/**
	 * Set by the BitmapUpdateTask constructor on the caller's thread; the task's run method later
	 * shows whatever this holds at that time.
	 */
	private Bitmap imageBitmap;
	/**
	 * The server screen as composed so far: a full frame replaces it, and each partial update is
	 * drawn onto a fresh copy of it.
	 */
	private Bitmap screenBitmap;
	private Canvas drawCanvas;
	private int screenWidth;
	private int screenHeight;
	private int colorDepth;
	private String locale;
	private Menu optionsMenu;
	public boolean actionBarVisible=false;
	private TouchImageView imageView;
	private final Context context =this;
	private Handler uiHandler = new Handler();
	public String[] statusMessages={"Not Connected","Connecting to... ","Connected to ","Querying server","Fetching server Variable "};
	/**
	 * A copy of the last request sent through sendRequest; sendKeepAlive resends it after a
	 * timeout or an error.
	 */
	private Packet packetBuffer = new Packet();
	private MessageBroker connection = new MessageBroker();
	private SocketEngine socketClient = new SocketEngine();
	private Timer pollTimer;
	private String socketAddress = null;
	/**
	 * sessionId comes from the login reply and is stamped as target id on every outgoing packet;
	 * pollStep is 0 until a full frame has been accepted and 1 afterwards.
	 */
	public int sessionId = 0, gcCounter=0, gcInterval=0, pollStep = 0;
	private int retryCount = 0;
	private long lastActivityTime=0;// the time of the last reply or sent request
	private static int maxRetries=3;// maximum retry attempt on error
	private boolean silentMode = false; // true while connecting: send errors show no dialog
	public boolean connected=false; // true after a connect
	public boolean pendingClose=false;
	private boolean awaitingReply=false; // true while a request awaits its reply
	public int connectStage=0; //0=> not connected,1=>connecting,2=> connected;
	private MessageCallback delegateListener = null; // when set, receives the replies instead of this activity
	private boolean pollingActive = false; // true while the server screen is polled
	private int displayWidth = 0, displayHeight=0; // the display dimensions
	/**
	 * Copied from the plant settings in onCreate; it is both the base for per-request timeouts and
	 * the inactivity limit checked in onEvent and onPacket.
	 */
	private int timeout=0;
	/**
	 * Set whenever the shown image is cleared; the next full frame clears the view once more
	 * before it is drawn, and then resets this flag.
	 */
	private boolean needsReset = false;
	private int serverWidth=0, serverHeight=0;// the dimension on server's screen
	public String currentServerName; // the alias of current server to connect to
	public String lastServerValue; // the alias of previous server connected to
	private boolean updateCancelled=false;
	public boolean inBackground = false; // true if connector activity is in background
	public boolean repaintNeeded = false; // true if screen need to be repainted at the display of connector activity
	/**
	 * Builds the screen view, registers the views and this activity in AppState, reads the
	 * timeout, shows the spinner at once and applies the keep-screen-on and orientation
	 * preferences; the connection itself starts in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRepaintNeeded(false);
		if (imageView!=null) imageView.setImageDrawable(null);
		setContentView(LayoutIds.layoutConnector);
		setTranslucentBars(true);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
	    tintManager.setNavigationBarTintEnabled(true);
	    tintManager.setTintColor(getResources().getColor(AttrIds.accentColor));
	    // With no navigation bar, or with one that is not at the bottom, the root's bottom padding
	    // is set to zero so the content reaches the bottom edge.
	    if (!tintManager.getConfig().hasNavigtionBar() || !tintManager.getConfig().isNavigationAtBottom()) {
	    	View mainLayout = findViewById(ViewIds.connectorRoot);
	    	int left = mainLayout.getPaddingLeft();
	    	int top = mainLayout.getPaddingTop();
	    	int right = mainLayout.getPaddingRight();
	    	int bottom = 0;
	    	mainLayout.setPadding(left, top, right, bottom);
	    }
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(AppState.getInstance().connectedPlant.plantName);
		imageView = (TouchImageView) findViewById(ViewIds.screenImage);
		imageView.setMaxZoom(4f);
		// These AppState entries let other classes reach this activity and its views; onDestroy
		// sets them back to null.
		AppState.getInstance().imageView=imageView;
		View decorView = this.getWindow().getDecorView();
		AppState.getInstance().view=decorView;
		AppState.getInstance().connectorActionBar=getActionBar();
		AppState.getInstance().window=this.getWindow();
		updateActionBar(actionBarVisible,decorView);
		AppState.getInstance().connector=this;
		timeout=AppState.getInstance().connectedPlant.timeout;
		progressDialog = new BackAwareProgressDialog(this, StyleIds.progressDialogTheme);
		progressDialog.setMessage(this.getString(StringIds.connectingMessage)); // Setting Message
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Called on the UI thread here, so the spinner shows at once; showProgress in connect sees
		// it showing and does not show it again.
		runOnUiThread(new ProgressToggleTask(0));
		int keepScreenOn=AppState.getInstance().preferences.getInt("switch", 0);
		if (keepScreenOn!=0)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Preference values: 0 lets the system choose the orientation, 1 locks portrait, 2 locks
		// landscape; any other value leaves it unchanged.
		int orientation=AppState.getInstance().preferences.getInt("screen", 0);
		switch (orientation) {
		case 0: // auto
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 1:// portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:// landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}
	
	/**
	 * Closes the session before the connection objects are released, then recycles the bitmaps and
	 * clears the AppState references.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must run before connection and socketClient are set to null, because closeSession uses
		// both to send the close request and to stop the engine.
		disconnect();
		//Release resources
		if (connection!=null) {
	 		connection.close();
	 		connection=null;
		}
		if (socketClient!=null) {
			socketClient.close();
			socketClient=null;
		}
		if (imageView!=null) {
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
		}
		if (imageBitmap!=null) {
			imageBitmap.recycle();
			imageBitmap=null;
		}
		if (screenBitmap!=null) {
			screenBitmap.recycle();
			screenBitmap=null;
		}
		if (drawCanvas!=null) {
			drawCanvas.setBitmap(null);
			drawCanvas=null;
		}
		if (optionsMenu!=null) {
			optionsMenu.clear();
			optionsMenu=null;
		}
		AppState.getInstance().connector=null;
		AppState.getInstance().window=null;
		AppState.getInstance().connectorActionBar=null;
		AppState.getInstance().view=null;
		AppState.getInstance().imageView=null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Stamps the session id, keeps a copy for resends and sends asynchronously with a timeout; the
	 * reply later arrives in onReply, a timeout in onEvent and an error in onPacket.
	 */
	public void sendRequest(Packet requestPacket, int timeoutMillis) {
		requestPacket.setTargetId(sessionId);
		try {
			requestPacket.copyTo(packetBuffer);
		} catch (Exception ex) {
		}
		awaitingReply = true;
		try {
			connection.sendAsynchronous(socketAddress, requestPacket, timeoutMillis, this, this, this, null, null);
			// The inactivity window starts at the first send after a reset; onReply moves it
			// forward on every reply.
			if (lastActivityTime==0) lastActivityTime=System.currentTimeMillis();
		} catch (MessengerException mex) {
			// While connecting, silentMode is set, so a send error raises no dialog and the code
			// below still runs.
			if (!silentMode) {
				hideProgress();
				showAlert(getString(StringIds.sendErrorTitle),mex.getMessage());
				return;
			}
		}
		// With a positive gcInterval, a collection runs on every (gcInterval+1)th send; for
		// example, gcInterval 5 collects on the 6th call.
		if (gcInterval>0) {
			gcCounter++;
			if (gcCounter>gcInterval) {
				gcCounter=0;
				System.gc();
			}
		} 
	}
	
	/**
	 * Runs when a request times out, and compares the time since the last reply or first send with
	 * timeout. If timeout is 30000 and the session is connected, each request waits 15000: the
	 * first timeout finds 15000 elapsed and resends, and the second finds 30000 and ends the
	 * session.
	 */
	@Override
	public void onEvent(Object sender, Packet timeoutPacket) {
		if (lastActivityTime==0) lastActivityTime=System.currentTimeMillis(); // for safety
		long currentTime=System.currentTimeMillis();
		boolean expired = (currentTime<lastActivityTime)?
				((-1-lastActivityTime)+currentTime>=timeout)
						:(currentTime-lastActivityTime)>=timeout;
		if (expired) {
			lastActivityTime=0;
			// closeOnly is true, so no close request is sent to a server that has stopped
			// answering.
			closeSession(true);
			if (!inBackground) showAlert(getString(StringIds.timeoutTitle),getString(StringIds.noReplyMessage)+" '" +AppState.getInstance().connectedPlant.serverAddr+"'");
		} else {
			sendKeepAlive(); // resend the last request
		}
	}
	
	public void hideProgress() {
		if (progressDialog.isShowing() ) runOnUiThread(new ProgressToggleTask(1));
	}
	/**
	 * Runs on a send error or a rejected poll. With maxRetries 3, the first and second failures
	 * resend the last request, and the third one, or any failure once the inactivity limit has
	 * passed, closes the session and alerts.
	 */
	@Override
	public void onPacket(Object sender, Packet timeoutPacket, int problem) {
		if (lastActivityTime==0) lastActivityTime=System.currentTimeMillis(); // for safety
		long currentTime=System.currentTimeMillis();
		boolean expired = (currentTime<lastActivityTime)?
				((-1-lastActivityTime)+currentTime>=timeout)
						:(currentTime-lastActivityTime)>=timeout;
		retryCount = retryCount + 1;
		if (retryCount < maxRetries && !expired) {
			sendKeepAlive();
		} else {
			retryCount = 0;
			closeSession(true);
			if (!inBackground) showAlert(getString(StringIds.communicationErrorTitle), getString(StringIds.noReplyMessage)+" '" +AppState.getInstance().connectedPlant.serverAddr+"'");
		}
	}

	/**
	 * Handles every reply by its command code, and most branches end by sending the next poll
	 * acknowledgement while polling is active.
	 */
	@Override
	public void onReply(Object sender, Packet requestPacket) {
		awaitingReply = false;
		// Saved so the default branch of the image reply can put these values back and count that
		// reply as a failure against the earlier window.
		int cachedRetryCount=this.retryCount;
		long cachedLastActivityTime=lastActivityTime;
		retryCount = 0;
		lastActivityTime=System.currentTimeMillis();
		// While a delegate is set, it gets every reply and none of the handling below runs,
		// including the next acknowledgement.
		if (delegateListener != null) {
			delegateListener.onReply(sender, requestPacket);
			return;
		}
		switch (requestPacket.getCommand()) {
		case 1001: // connect
			// On success, the payload holds the session id as decimal text; a payload that does
			// not parse leaves sessionId at 0.
			if (requestPacket.getResult() == 1) {
				sessionId = 0;
				try {
					if (requestPacket.getPayload() == null ) {
						hideProgress();
						showAlert(getString(StringIds.loginFailedTitle), getString(StringIds.noSessionMessage));
						return;
					}
					byte[] payload=requestPacket.getPayload();
					sessionId=Integer.parseInt(new String(payload));
				} catch (Exception e) {
					hideProgress();
				}
				silentMode=false;
				connectStage=2;// fully connected
				connected=true;
				// Asks for the start screen's variable, and its reply turns polling on.
				fetchServerVariable(currentServerName);
				return;
			} else {
				// Results 100 and 101 get their own messages. connectStage stays 1, so pressing OK
				// on the alert also disconnects.
				if (requestPacket.getResult()==100) {
					hideProgress();
					showAlert(getString(StringIds.loginFailedTitle), getString(StringIds.unknownUserMessage));
				}
				else
					if (requestPacket.getResult()==101) {
						hideProgress();
						showAlert(getString(StringIds.loginFailedTitle), getString(StringIds.wrongPasswordMessage));
					}
					else {
							hideProgress();
							showAlert(getString(StringIds.loginFailedTitle), getString(StringIds.loginFailedMessage));
					}
				return;
			} // result!=1
		case 1029: // send app screen size
			// Result 1 turns polling back on after sendScreenSize stopped it, and pollStep 0 means
			// the next image must be a full frame.
			if (requestPacket.getResult() == 1) {
				pollingActive=true;
				pollStep=0;
			}
			if (!pollingActive) return;
			sendAck();
			return;
		case 1031: // text space input
			// A rejected text only raises an alert, and polling goes on.
			if (requestPacket.getResult() != 1) {
				hideProgress();
				showAlert(getString(StringIds.communicationErrorTitle),getString(StringIds.textRejectedMessage));
			}
			if (!pollingActive) return;
			sendAck();
			return;
		case 1022: // app requests Server Variable
			switch (requestPacket.getResult()) {
			// The part before any tab is read as "width|height|…"; for example, "800|480|1\tx"
			// gives 800 and 480. Without a '|', both fields parse the same text, so "800" gives
			// 800 by 800, and text that fails to parse leaves both at 0.
			case 1:
				serverWidth =  serverHeight= 0;
				if (requestPacket.getPayload() != null) {
					byte[] payload=requestPacket.getPayload();
					String data=new String(payload);
					int spos=data.indexOf("\t");
					if (spos!=-1) {
						String zero=data.substring(0,spos);
						String bits=data.substring(spos+1);
						data=zero;
					}
					String token,data2,scale;
					int spos2=data.indexOf("|");
					if (spos2!=-1) {
						token=data.substring(0,spos2);
						data2=data.substring(spos2+1);
					} else {
						token=data;
						data2=data;
					}
					int spos3=data2.indexOf("|");
					if (spos3!=-1) {
						scale=data2.substring(0,spos3);
						String aux=data2.substring(spos3+1);
						data2=scale;
					}
					try {
						serverWidth = Integer.parseInt(token);
						serverHeight = Integer.parseInt(data2);
					} catch (Exception ex){
					}
				}
				lastServerValue=currentServerName;
				pollingActive=true;
				break;
			// Result 5 sends the same request again.
			case 5:
				fetchServerVariable(currentServerName);
				return;
			default:
				int result=requestPacket.getResult();
				hideProgress();
				// Result 2 ends here with polling still off, since fetchServerVariable turned it
				// off, so no acknowledgement follows.
				if (result==2) return;
				// If the start screen fails, the session ends. For any other screen, polling goes
				// on with the screen shown before.
				if (AppState.getInstance().connectedPlant.startScreen.equals(currentServerName)) // current server failed => disconnect
					disconnect();
					else
					{
						pollingActive=true; // try to poll it anyway
					}
				showAlert(getString(StringIds.screenErrorTitle),getString(StringIds.screenOpenFailedMessage)+" '"+currentServerName+"'");
				if (!pollingActive) return;
			} // end switch result
			sendAck();
			return;
		case 1023: // screen image data
			switch(requestPacket.getResult()) {
			case 1: // Here the Image Data
				if (requestPacket.getPayload()!=null) {
					if (connected && pollingActive) handleImageData(sender,requestPacket);
				}
				break;
			case 3:
			case 5:
				break;
			// fetchServerVariable turns polling off, so the acknowledgement after this switch is
			// skipped and the next one follows the new variable's reply. Comparing with
			// lastServerValue avoids asking again for the screen already shown.
			case 6: // the server switched to another server variable
				if (requestPacket.getPayload()!=null) {
					String serverName=new String(requestPacket.getPayload(), Charset.forName("UTF-8"));
					if (!serverName.equals(lastServerValue)) {
						currentServerName=serverName;
						fetchServerVariable(serverName);
					}
				}
				break;
			case 10:
				if (requestPacket.getPayload()!=null) {
					hideProgress();
					String details=new String(requestPacket.getPayload(), Charset.forName("UTF-8"));
					showAlert(getString(StringIds.serverErrorTitle),getString(StringIds.serverReportedErrorMessage)+" ("+details+")");
				}
				break;
			// The input dialog sends its text on its own, and this reply is still acknowledged so
			// polling continues.
			case 11: // text input requested
				showInputDialog(getString(StringIds.enterTextTitle), "");
				break;
			// The server has closed the session, so no close request is sent back.
			case 14:
				closeSession(true);
				hideProgress();
				showAlert(getString(StringIds.connectionTitle),getString(StringIds.sessionClosedMessage));
				return;
			// Any other result counts as a communication failure: the saved retry count and time
			// are put back, and onPacket then resends or closes the session.
			default:
				Log.v("Connector", "Server could not accept the Poll Screen Command "+requestPacket.getResult());
				retryCount= cachedRetryCount;
				lastActivityTime=cachedLastActivityTime;
				onPacket (sender,requestPacket,0);// retry
				return;
			}// end switch(result)
			if (!pollingActive) return;
			sendAck();
			return;
		default:
			return;
		}// end switch flag
	} // end onReply
	
	/**
	 * Command 0 shows the spinner and 1 cancels it; other values do nothing. It is posted with
	 * runOnUiThread so callers on any thread can use it.
	 */
	class ProgressToggleTask implements Runnable{
		private int command;
		ProgressToggleTask(int command){
			this.command = command;
		}
		@Override
		public void run(){
			if (command==0) progressDialog.show();
			if (command==1) progressDialog.cancel();
		}
	}
	
	/**
	 * Mode 3 shows imageBitmap only while connected, mode 2 shows it whatever the state, and other
	 * modes do nothing. The zoom goes back to 1 unless the user has zoomed in.
	 */
	class BitmapUpdateTask implements Runnable{
		private int mode=0;
		BitmapUpdateTask(Bitmap bitmap, int mode){
			imageBitmap = bitmap;
			this.mode=mode;
		}
		@Override
		public void run(){
			if (mode==3 ) {
				if (! connected) return;
				imageView.setImageBitmap(imageBitmap);
				AppState.getInstance().imageView=imageView;
				if (imageView.isZoomed()) return; 
			} else 
				if (mode==2) {
					imageView.setImageBitmap(imageBitmap);
					AppState.getInstance().imageView=imageView;
					if (imageView.isZoomed()) return;
				} else return;
			imageView.setZoom(1f);
		}
	}
	/**
	 * Posts the dialog through uiHandler so it can be called from any thread, and skips it once
	 * the activity is finishing.
	 */
	public void showAlert(final String title, final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Connector.this);
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Stage 0 or 1 means no session is running, so OK shows the controls
						// again, clears the image for a fresh frame and, while still connecting,
						// also stops the connection attempt.
						if (connectStage==1 || connectStage==0 ) { // not connected to host
							showControls();
							setRepaintNeeded(true);
							screenBitmap =null;
							runOnUiThread(new BitmapUpdateTask(screenBitmap,2));
							needsReset=true;
							if (connectStage==1) disconnect();
						}
					}
				});
				AlertDialog dialog = alertDialog.create();
				if (dialog != null) {
					dialog.show();
				}
				// The title divider is looked up by its platform resource name and tinted with the
				// accent colour when it exists.
				int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				View divider = dialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(AttrIds.accentColor));
				}
	            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            if (b != null) {
	                b.setBackground(getResources().getDrawable(IconIds.dialogButtonBackground));	 
	            }
			}
		});
	}
	/**
	 * Asks the user for text. OK or Enter sends it with command 1031, and Cancel or Escape only
	 * closes the dialog.
	 */
	public void showInputDialog(final String title, String initialValue) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				final EditText input = new EditText(Connector.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setBackground(getResources().getDrawable(IconIds.inputBackground));
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Connector.this);
				alertDialog.setTitle(title);
				alertDialog.setView(input);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String value=input.getText().toString();
						sendTextInput(value);
					}
				});
				alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode,
				            KeyEvent event) {
				        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
				        {   
				        	dialog.dismiss();
							String value=input.getText().toString();
							sendTextInput(value);
				            return true;
				        }
				        if ((keyCode == KeyEvent.KEYCODE_ESCAPE) && (event.getAction() == KeyEvent.ACTION_DOWN))
				        {   
				        	dialog.dismiss();
				            return true;
				        }
				        return false;
				    }
				});
				AlertDialog dialog = alertDialog.create();
				dialog.show();
				int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				View divider = dialog.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(AttrIds.accentColor));
				}
	            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            if (b != null) {
	            	b.setBackground(getResources().getDrawable(IconIds.dialogButtonBackground));	 
	            }

			}
		});
	}
	/**
	 * Back while the spinner is showing hides it and passes on to the activity's own back
	 * handling, which disconnects, rather than only closing the dialog.
	 */
	private class BackAwareProgressDialog extends ProgressDialog {
		public BackAwareProgressDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onBackPressed() {
			if (AppState.getInstance().connector!=null) { // catch onBackPressed
				AppState.getInstance().connector.hideProgress();
				AppState.getInstance().connector.onBackPressed();
			}
		}
	}

	/**
	 * Finishes the activity through the superclass and sends the server a close request if a
	 * session is open.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		showControls();
		setRepaintNeeded(true);
		disconnect(); // send close to host
	}

	/**
	 * Sets or clears the translucent status and navigation bar flags together, applying the window
	 * attributes after each one.
	 */
	private void setTranslucentBars(boolean on) {
		Window win = getWindow();
		// KITKAT translucent system bars mode
    	WindowManager.LayoutParams winParams = win.getAttributes();
    	final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    	if (on) {
    		winParams.flags |= bits;
    	} else {
    		winParams.flags &= ~bits;
    	}
    	win.setAttributes(winParams);
    	if (on) {
    		winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    	} else {
    		winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    	}
    	win.setAttributes(winParams);
	 }
	
	/**
	 * Sends without waiting for a reply and without a timeout; send errors are dropped, so key
	 * presses are never retried.
	 */
	public void sendWithoutReply(final Packet p) {
		p.setTargetId(sessionId);
		try { connection.post(socketAddress, p,null); } catch (MessengerException ex) { }
		gcCounter++;
		if (gcCounter>gcInterval) {
			gcCounter=0;
			System.gc();
		} 
	}
	/**
	 * A non-positive timeout becomes 10000 ms. Once connected, each request waits half of it; for
	 * example, timeout 8000 gives 4000, so onEvent gets a resend before the inactivity limit is
	 * reached.
	 */
	public void sendWithTimeout(Packet p) {
		int toMs=timeout;
		if (toMs<=0) toMs=10000;
		sendRequest(p,connected?toMs/2:toMs);
	}

	/**
	 * Puts the connect menu back and shows the action bar, so that the user can start a new
	 * connection.
	 */
	public void showControls() {
		Activity act= this;
		View decorView = act.getWindow().getDecorView();
		if (optionsMenu!=null) {
			optionsMenu.clear();
			act.getMenuInflater().inflate(ActionIds.connectMenu, optionsMenu);
		}
		actionBarVisible=true;
		if (AppState.getInstance().connectorActionBar!=null) AppState.getInstance().connectorActionBar.show();
	}

	/**
	 * The bar shows the connect menu while disconnected and the hide-bar menu while connected.
	 */
	public void updateActionBar(boolean actionBarVisible,View decorView) {
		int uiOption=View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		decorView.setSystemUiVisibility(uiOption);
		if (!actionBarVisible) {
			if (AppState.getInstance().connectorActionBar!=null) AppState.getInstance().connectorActionBar.hide();
		} else  {
			if (optionsMenu!=null) {
				optionsMenu.clear();
				if (!connected)
					getMenuInflater().inflate(ActionIds.connectMenu, optionsMenu);
				else
					getMenuInflater().inflate(ActionIds.hideBarMenu, optionsMenu); 
				}
			if (AppState.getInstance().connectorActionBar!=null) AppState.getInstance().connectorActionBar.show();
		}
	}
	/**
	 * Called after a configuration change. It records the new display size, clears the image and
	 * tells the server the new size, which does nothing when not connected.
	 */
	public void updateDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		displayWidth = screenWidth;
		displayHeight = screenHeight;
		screenBitmap=null;
		runOnUiThread(new BitmapUpdateTask(screenBitmap,3));
		needsReset=true;
		sendScreenSize(screenWidth, screenHeight);
	}
	/**
	 * Resends a copy of the last request, so a retry repeats whatever was pending: a login, a
	 * variable request or a poll.
	 */
	public void sendKeepAlive() {
		Packet keepAlive = new Packet();
		try { packetBuffer.copyTo(keepAlive); } catch(Exception e) { }
		sendWithTimeout(keepAlive);
	}
	/**
	 * The source id is pollStep-1: -1 until a full frame has been accepted, and 0 after that.
	 */
	public void sendAck() {
		Packet p = new Packet();
		p.setCommand(1023);
		p.setSourceId( pollStep - 1 );
		p.setDataType((byte)1);
		sendWithTimeout(p);
	}
	/**
	 * sendSelect, sendNavigate and sendCommand differ only in command code; each puts the key in
	 * the source id.
	 */
	public void sendSelect(int key) {
		Packet p = new Packet();
		p.setCommand(1025);
		p.setSourceId(key);
		sendWithoutReply(p);
	}
	public void sendNavigate(int key) {
		Packet p = new Packet();
		p.setCommand(1024);
		p.setSourceId(key);
		sendWithoutReply(p);
	}
	public void sendCommand(int key) {
		Packet p = new Packet();
		p.setCommand(1026);
		p.setSourceId(key);
		sendWithoutReply(p);
	}
	/**
	 * The reply comes back as command 1031 in onReply. The text is encoded in the platform default
	 * charset.
	 */
	public void sendTextInput(String text) {
		Packet p = new Packet();
		p.setCommand(1031);
		p.setPayload(text.getBytes());
		sendWithTimeout(p);
	}
	/**
	 * Stops polling and resets pollStep before the request, so no acknowledgements are sent until
	 * its reply turns polling on again; the spinner stays up until the first accepted image.
	 */
	public void fetchServerVariable(String serverName) {
		pollingActive=false;
		pollStep = 0;
		Packet p = new Packet();
		p.setCommand(1022);
		p.setPayload(serverName.getBytes());
		p.setDataType((byte)1);
		showProgress();
		sendWithTimeout(p);
	}
	/**
	 * Payload example: 1080 by 1920 gives "1080\t1920\t0\t\t\t0". Polling stops until the 1029
	 * reply starts it again.
	 */
	public void sendScreenSize(int w, int h) {
		if (!connected) return;
		pollingActive=false;
		pollStep = 0;
		String payloadStr = String.valueOf(w);
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + String.valueOf(h);
		payloadStr = payloadStr + "\t0\t\t\t0";
		
		Packet p = new Packet();
		p.setCommand(1029);
		p.setPayload(payloadStr.getBytes());
		showProgress();
		sendWithTimeout(p);
	}
	
	// payload: "x,y\t" followed by the encoded image
	public void handleImageData(Object sender, Packet packet) {
		byte pl[]= packet.getPayload();
		StringBuilder offsetBuilderX= new StringBuilder();
		StringBuilder offsetBuilderY= new StringBuilder();
		int imageStart;
		int i;
		for (i=0;i<packet.getPayloadLength();i++) {
			char c=(char)pl[i];
			if (c==',') break;
			offsetBuilderX.append(c);
		}
		for (i=i+1;;i++) {
			if (i>=packet.getPayloadLength()) {
				imageStart=0;
				break;
			}
			char c=(char)pl[i];
			if (c=='\t') {
				imageStart=i+1;
				break;
				 } 
			offsetBuilderY.append(c);
		}
		String strOffsetX=offsetBuilderX.toString();
		String strOffsetY=offsetBuilderY.toString();
		Float offsetX = Float.parseFloat(strOffsetX);
		Float offsetY = Float.parseFloat(strOffsetY);
		Bitmap newBitmap = BitmapFactory.decodeByteArray(pl, imageStart, pl.length-imageStart);
		if (newBitmap==null) return;
		updateCancelled=false;
		// While pollStep is 0, only a frame at offset 0,0 is taken, and it must match the display
		// size on any axis where the server size is 0. After that first frame, every image is
		// taken.
		if (pollStep == 1 ||
				( offsetX==0 && offsetY==0
					&& ( serverWidth !=0 ||  newBitmap.getWidth()==displayWidth)
					&& ( serverHeight !=0 || newBitmap.getHeight()==displayHeight))
			) { // first a full image, then partial updates drawn at their offsets
			if (updateCancelled) return;
			if (pollStep == 0) {
				if (needsReset) {
					screenBitmap=null;
					runOnUiThread(new BitmapUpdateTask(screenBitmap,3));
					needsReset=false;
				}
				screenBitmap = newBitmap;
				setRepaintNeeded(true); // force full refresh
			} else {
				// Drawing goes onto a new mutable copy, so the bitmap the view is showing is not
				// changed while the patch is painted.
				screenBitmap = screenBitmap.copy(Bitmap.Config.ARGB_8888, true);
				drawCanvas = new Canvas(screenBitmap);
				drawCanvas.drawBitmap(newBitmap, (float) offsetX, (float) offsetY, null);
				drawCanvas.save();
			}
			runOnUiThread(new BitmapUpdateTask(screenBitmap,3));
			hideProgress();
			// From now on, acknowledgements carry source id 0 and partial updates are accepted.
			pollStep = 1;
		}
	}
	/**
	 * Every 100 ms, while the socket engine is on, it dispatches queued messages. Exceptions are
	 * caught and printed, because an uncaught exception in a TimerTask would stop the Timer.
	 */
	class PollTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (socketClient.isEnabled()) connection.dispatchMessages();
				} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	
	/**
	 * Restarts the socket engine, builds the tab-separated login payload (user, password, width,
	 * height, colour depth, locale, gmtDiff times 60, 0), resets the retry state and sends the
	 * login. Its reply is handled as command 1001.
	 */
	public void connect() {
		socketClient.setOwner(connection);
		socketClient.setMode((byte)2);
		socketClient.setHeartbeatInterval(60000);
		socketClient.setTimeout(10000);
		socketClient.setRetries(3);
		socketClient.setReconnectDelay(3000);
		socketClient.setQueueOrdered(true);
		// Turns the engine off first so it always starts again fresh.
		try {socketClient.setEnabled(false); } catch (Exception e) { }
		if (!socketClient.isEnabled()) {
			socketClient.setEnabled(true);
		}
		Packet connectionRequest = new Packet();
		String serverAddr = AppState.getInstance().connectedPlant.serverAddr;
		connectStage=1; // we are connecting
		connectionRequest.setCommand(1001);
		connectionRequest.setSourceId(7778);
		connectionRequest.setTargetId(sessionId);
		connectionRequest.setDataType((byte)1);
		String payloadStr = AppState.getInstance().connectedPlant.userName;
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + AppState.getInstance().connectedPlant.password;
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + String.valueOf(screenWidth);
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + String.valueOf(screenHeight);
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + String.valueOf(colorDepth);
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + locale;
		payloadStr = payloadStr + "\t";
		payloadStr = payloadStr + String.valueOf(AppState.getInstance().connectedPlant.gmtDiff * 60);
		payloadStr = payloadStr + "\t0";
		connectionRequest.setPayload(payloadStr.getBytes());
		String proto="socket";
		socketAddress = new StringBuffer().append(proto).append(":").append(
						serverAddr).append(":").append(
						AppState.getInstance().connectedPlant.serverPort).append("|MSQ").toString();
		// Send errors during login raise no dialog; the successful login reply clears this flag.
		silentMode = true;
		retryCount = 0;
		lastActivityTime=0;
		pollStep=0;
		// A Timer cannot be reused after cancel, so closeSession sets this to null and the next
		// connect creates a new one.
		if (pollTimer == null) {
			pollTimer = new Timer();
			pollTimer.schedule(new PollTask(), 100, 100);
		}
		showProgress();
		sendWithTimeout(connectionRequest);
	}
	/**
	 * Ends the session and also tells the server, when connected.
	 */
	public void disconnect() {
		closeSession(false);
	}
	/**
	 * Puts every session field back to the disconnected state. With closeOnly false and an open
	 * session, it first sends close command 1007 synchronously, which waits up to timeout.
	 */
	public void closeSession(boolean closeOnly) {
		// Cleared first, so a reply handled while closing does not send another poll.
		pollingActive=false; // a reply taken while closing sends no further poll
		if (connected && !closeOnly) {
			Packet p = new Packet();
			p.setCommand(1007);
			p.setTargetId(sessionId);
			IntHolder ihs=new IntHolder();
			try {
				connection.sendSynchronous(socketAddress, p, timeout, true, null, ihs);
			} catch (Exception ex) {}
		}
		if (pollTimer!=null) { pollTimer.cancel(); pollTimer=null;}
		try {socketClient.setEnabled(false); } catch (Exception e) { }
		silentMode=false;
		awaitingReply=false;
		connectStage=0;
		connected=false;
		retryCount=0;
		lastActivityTime=0;
		sessionId=0;
		hideProgress();
	}

	public void showProgress() {
		if (!progressDialog.isShowing() ) runOnUiThread(new ProgressToggleTask(0));
	}

	public void setRepaintNeeded(boolean repaintNeeded) {
		this.repaintNeeded=repaintNeeded;
	}

	/**
	 * Keeps the menu so that showControls and updateActionBar can inflate it again later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu=menu;
		getMenuInflater().inflate(ActionIds.hideBarMenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This item hides the bar and starts a connection if none is open.
		if (id == ViewIds.connectorMenuItem) {
			actionBarVisible=false;
			View decorView = this.getWindow().getDecorView();
			updateActionBar(actionBarVisible,decorView);
			if (optionsMenu!=null) {
				optionsMenu.clear();
				getMenuInflater().inflate(ActionIds.hideBarMenu, optionsMenu );
			}
			if (!connected)  connect();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts or restarts the session. After a stop, inBackground is still true here, so the
	 * current screen name is kept; on a fresh start it is reset to the start screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!inBackground)  currentServerName=AppState.getInstance().connectedPlant.startScreen;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int newWidth = metrics.widthPixels;
		int newHeight = metrics.heightPixels;
		int keepConnection=AppState.getInstance().preferences.getInt("keepco", 0);
		// When the display size has changed or there is no session, the image is reset and fixed
		// colour depth and locale values are stored for the login payload.
		if (!connected || screenWidth != newWidth || screenHeight != newHeight) {
			screenWidth= newWidth;
			screenHeight= newHeight;
			displayWidth = newWidth;
			displayHeight = newHeight;
			screenBitmap=null;
			runOnUiThread(new BitmapUpdateTask(screenBitmap,3));
			needsReset=true;
			colorDepth=256;
			pollStep = 0;
			locale="en-US";
			// A return from the background reconnects only when the keep-connection preference is
			// on.
			if (!connected && (!inBackground || keepConnection !=0)) connect(); // connect to host
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		inBackground=false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Unless the keep-connection preference is set, stopping shows the controls, clears the image
	 * and closes the session.
	 */
	@Override
	public void onStop() {
		super.onStop();
		inBackground=true;
		int keepConnection=AppState.getInstance().preferences.getInt("keepco", 0);
		if (keepConnection ==0) {
			showControls();
			setRepaintNeeded(true);
			screenBitmap=null;
			runOnUiThread(new BitmapUpdateTask(screenBitmap,2));
			needsReset=true;
			disconnect(); // send close to host
		}
	}

	/**
	 * Runs on rotation and size changes, which send the new size to the server.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDisplaySize();

	}
}
