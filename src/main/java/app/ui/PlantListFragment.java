/*
 * Lists the stored plant settings from SettingsDatabase and lets the user open, connect to, delete
 * and reorder them. onStart opens the database and calls reloadList, which queries the rows, binds
 * them through a SimpleCursorAdapter and attaches the click, scroll, layout and touch listeners;
 * onStop closes the database. A row click opens the plant through the navigation drawer's
 * actionOpenPlant action or, in the other list mode, tests the plant's address in a background
 * task and starts Connector when it answers. Dragging a row by its left edge renumbers the NRow
 * column. List mode, sort order, search filter and chosen plant are shared through the AppState
 * singleton.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.settings.SettingsCursorFactory;
import app.settings.SettingsDatabase;

import it.valtenex.appwebclient.Connector;
import it.valtenex.appwebclient.NavigationDrawerFragment;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PlantListFragment extends Fragment {
	
	 private NavigationDrawerFragment drawerFragment;
	 private SettingsCursorFactory.PlantSettingsCursor cursor;
	 private SettingsDatabase dbHelper;
	 private SimpleCursorAdapter adapter;
	 private Context context;
	 private View rootView;
	 /**
	  * Filled by the view binder with each bound row's id and NRow, in bind order; reloadList
	  * replaces both with empty lists before each rebind.
	  */
	 private ArrayList idList;
	 private ArrayList rowNumberList;
	 private ProgressDialog progressDialog;
	 private ArrayList items = new ArrayList();
	 /**
	  * When true, the next item click is consumed and the flag cleared instead of acting on the
	  * row; reloadList resets it to false.
	  */
	 private boolean suppressClick = false;
	 private int selectedPosition = -1;
	 private ListView listView;
	 /**
	  * Drag state: dragStarted is set by an ACTION_DOWN in the handle strip, pressedPosition is
	  * the adapter position pressed, dragPosition the child index released on, and dragOffset the
	  * shift from touch y to the floating image's window y.
	  */
	 boolean dragStarted;
	 int pressedPosition;
	 int dragPosition;
	 int dragOffset;
	 ImageView dragImage;
	 /**
	  * Set when Connector is started so that the next onStart keeps the search selection once;
	  * that onStart clears it again.
	  */
	 public boolean returningFromConnector;
	 /**
	  * Created with the fragment, so showAlert posts its dialogs to the thread that constructed
	  * the fragment.
	  */
	 private Handler handler = new Handler();
	 private boolean ready = false;
	 /**
	  * Set by onStop and cleared by onResume and onDestroy.
	  */
	 private boolean refreshOnResume = false;
	 /**
	  * Adapter count after the last reload; endDrag compares absolute positions against it.
	  */
	 private int itemCount = 0;
	 /**
	  * Cursor columns paired by index with viewIds below: _id goes to plantIdText, PlantName to
	  * plantNameText, DateCreation to creationDateText and NRow to rowNumberText, so both arrays
	  * must keep the same order and length.
	  */
	 private static final String[] projection = {
	    		"_id",
	    		"PlantName",
	    		"DateCreation",
	    		"NRow",
	    	};
	 private static final int[] viewIds = {
	    		ViewIds.plantIdText, 
	    		ViewIds.plantNameText,
	    		ViewIds.creationDateText,
	    		ViewIds.rowNumberText,
	    	};
	 /**
	  * Day/month/year, two spaces, then 24-hour time; SimpleDateFormat is not thread safe, and it
	  * is only used from the view binder.
	  */
	 private static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm");

	// Listener to handle drag events
	ListActionListener dragListener = new ListActionListener() {
	    public void onDragEnd(View v) { }
	    public void onDragStart(View v) { }
	    public void onDragMove(int x, int y, ListView list) {
	    	
	    }
	};
	
	// Creates a new list fragment instance
	public static PlantListFragment newInstance() {
		
		// Records the new instance as AppState.listScreen, which the progress dialog's back
		// handler uses to reach the screen.
		PlantListFragment fragment = new PlantListFragment();
		AppState.getInstance().listScreen = fragment;
		return fragment;
	}

	@Override
	// Called when the device configuration changes
	public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);
		
		// Acts only while currentMode is "Home", and rebuilds the drawer's menu only once both
		// menu and inflater exist; a successful connection sets currentMode to "Empty", which
		// skips this.
		if(AppState.getInstance().currentMode.equals("Home")) {
			drawerFragment = AppState.getInstance().navigationDrawer;
			drawerFragment.currentPosition = 0;
			if(drawerFragment.menu != null && drawerFragment.menuInflater != null) {
				drawerFragment.onCreateOptionsMenu(drawerFragment.menu, drawerFragment.menuInflater);
			}
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		context = getActivity();
		// The helper is opened in onStart, not here, and closed in onStop.
		dbHelper = SettingsDatabase.getInstance(context);
		drawerFragment = AppState.getInstance().navigationDrawer;
		// Get the AdapterView
		rootView = inflater.inflate(LayoutIds.layoutPlantList, container, false);
		listView = (ListView)rootView.findViewById(ViewIds.plantList);
		AppState.getInstance().listView = listView;
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Every back key event is consumed, so back does nothing on this screen.
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            return true;
		        }
		        return false;
		    }
		});
		// ProgressDialog to display while connecting
		progressDialog = new BackAwareProgressDialog(getActivity(), StyleIds.progressDialogTheme);
		progressDialog.setMessage(getString(StringIds.connectingMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	    progressDialog.setCanceledOnTouchOutside(false);
		return rootView;

	}
	
    @Override
    public void onDestroy() {

    	super.onDestroy();
    	refreshOnResume = false;
    	
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Runs only after an onStop: onStart has already reloaded with false, so this second
		// reload differs by passing true, which collapses an expanded search view.
		if(refreshOnResume) {
			reloadList(true);
			refreshOnResume = false;
		}
		
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// After returning from Connector the search selection survives this one start; any other
		// start clears it.
		if(returningFromConnector) {
			returningFromConnector = false;
		} else {
			AppState.getInstance().searchSelection = null;
			AppState.getInstance().searchSelectionArgs = null;
		}
		
		// The database must be open before reloadList queries it.
		dbHelper.openWithDefaults();
		reloadList(false);
		
	}
	
	@Override
	public void onStop() {
		
		// Close db
		dbHelper.close();
		refreshOnResume = true;
		
		super.onStop();
		
	}
	
	// Tests if connection to device is possible
	public boolean canConnect(String host, int port) {
		
		// Blocks for up to 2000 ms on connect, so it must run off the main thread, as
		// ConnectionTestTask does. Any exception, such as an unknown host, a refused connection, a
		// timeout or a port outside 0 to 65535, gives false.
		boolean result;
		
		try {
			  
			  Socket s = new Socket();
			  InetSocketAddress sa = new InetSocketAddress(host,port);
			  s.connect(sa, 2000);
			  if(s.isConnected()) {
				  result = true;
			  } else {
				  result = false;
			  }
			  s.close();
	
		  } catch(Exception e) {
			  result = false;
		  }
		
		return result;
		
	}
	
	// Dismiss progess dialog
	public void dismissProgress() {
		
		// The cancel is posted to the UI thread through ProgressRunnable mode 1; nothing is posted
		// when the dialog is not showing, so repeated calls do nothing extra.
		if(progressDialog.isShowing()) {
			getActivity().runOnUiThread(new ProgressRunnable(1));
		}
		
	}
	
	// Show an alert
	public void showAlert(String title, String message) {
		
		// The builder takes getActivity as its context, so the fragment must still be attached
		// when the posted runnable runs.
		handler.post(new Runnable() {
		    public void run() {
		// Alert dialog if any error
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		AlertDialog dlg = builder.create();
		dlg.show();
		// Styling runs after show because the dialog's views, including the positive button, exist
		// only once it has been shown; the null checks skip each step when its view is not found.
		int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider",null,null);
		View divider = dlg.findViewById(dividerId);
		if(divider != null) {
			divider.setBackgroundColor(getResources().getColor(AttrIds.accentColor));
		}
		View btOk = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		if(btOk != null) {
			btOk.setBackground(getResources().getDrawable(IconIds.dialogButtonBackground));
		}
		}});
		
	}
	
	// Move drag image
	 private void moveDragImage(final int x, final int y) {
		 
		 // Only acts while a floating image exists; the window is updated in place, and the touch
		 // listener always passes x as 0.
		 if (dragImage != null) {
			 final WindowManager.LayoutParams wlp = (WindowManager.LayoutParams)dragImage.getLayoutParams();
			 wlp.x = x;
			 wlp.y = y - dragOffset;
			 final WindowManager wm = (WindowManager) listView.getContext().getSystemService(Context.WINDOW_SERVICE);
			 wm.updateViewLayout(dragImage, wlp);
			 if (dragListener != null) {
				 dragListener.onDragMove(x, y, null);
			 }
		    }

		 }

	/**
	 * Mode 0 shows the progress dialog and mode 1 cancels it; any other value does nothing.
	 * Callers run it through runOnUiThread.
	 */
	class ProgressRunnable implements Runnable {
		
		private int mode;
		
		ProgressRunnable(int mode) {
			this.mode = mode;
		}

	    public void run() {
	    	if(mode == 0){
	    		progressDialog.show();
	    	}
	    	if(mode == 1){
	    		progressDialog.cancel();
	    	}
	    }
	}
	
	/**
	 * Each row's buttons are tagged with the row id read from its id text, and empty text gives id
	 * 0. Connect opens the plant through the actionOpenPlant menu action; delete removes the record and
	 * reloads through onStart.
	 */
	private void showRowButtons(ListView lv) {
	    // Only the currently visible children are handled, so this is rerun after each layout pass
	    // and scroll stop to cover rows the list has rebuilt.
	    for(int i=0; i<lv.getChildCount(); i++)
	    {
	      View v = lv.getChildAt(i);
	      if( v != null)
	      {
	    	  final ImageButton open = (ImageButton)v.findViewById(ViewIds.openButton);
	          TextView plantId = (TextView)v.findViewById(ViewIds.plantIdText);
	          String plantIdStr  = plantId.getText().toString();
	          long id;
	          if(!plantIdStr.equals("")) {
	        	  id = Long.parseLong(plantIdStr);
	          } else {
	        	  id = 0;
	          }
	    	  if(open != null) {
	    		  open.setVisibility(View.VISIBLE);
	    		  open.setClickable(true);
	    		  open.setTag(id);
	    		  open.setOnClickListener(new View.OnClickListener() {
	    		    public void onClick(View v) {
	    		    	// The tag holds a Long, so toString gives the decimal id that findById
	    		    	// takes as a String.
	    		    	String connectionId = v.getTag().toString();
	    		    	AppState.getInstance().editedPlant = dbHelper.findById(connectionId);
	    				// The chosen plant is stored in AppState.editedPlant before the menu
	    				// action is dispatched.
	    				MenuItem item = drawerFragment.menu.findItem(ViewIds.actionOpenPlant);
	    				if(item != null) {
	    					drawerFragment.onOptionsItemSelected(item);
	    				}
	    		    }
	    		  });
	          }
	    	  final ImageButton delete = (ImageButton)v.findViewById(ViewIds.deleteButton);
	    	  if(delete != null) {
	    		  delete.setVisibility(View.VISIBLE);
	    		  delete.setClickable(true);
	    		  delete.setTag(id);
	    		  delete.setOnClickListener(new View.OnClickListener() {
	    		    public void onClick(View v) {
	    		    	long id = Long.parseLong(v.getTag().toString());
	    		    	// onStart reopens the database and rebuilds the adapter, so the deleted
	    		    	// row leaves the list.
	    		    	dbHelper.deleteById(id);
	    		    	onStart();
	    		    }
	    		  });
	    	  }
	      }
	    }
	}
	
	/**
	 * INVISIBLE keeps the buttons' space in each row, so rows keep the same layout in both list
	 * modes.
	 */
	private void hideRowButtons(ListView lv) {
	    for(int i=0; i<lv.getChildCount(); i++)
	    {
	      View v = lv.getChildAt(i);
	      if( v != null)
	      {
	    	  final ImageButton open = (ImageButton)v.findViewById(ViewIds.openButton);
	    	  if(open != null) {
	    		  open.setVisibility(View.INVISIBLE);
	    	  }
	    	  final ImageButton delete = (ImageButton)v.findViewById(ViewIds.deleteButton);
	    	  if(delete != null) {
	    		  delete.setVisibility(View.INVISIBLE);
	    	  }
	      }
	    }
	}

	// Begin dragging
	 private void startDrag(int itemIndex, int y) {
		 
		 // Any floating image still shown is ended first, so at most one exists at a time.
		 endDrag(itemIndex);
		 View item = listView.getChildAt(itemIndex);
		 if (item == null) {
			 return;
		 }
		 item.setDrawingCacheEnabled(true);
		 if (dragListener != null) {
			 dragListener.onDragStart(item); // start
		 }
		 // Create a copy of the drawing cache so that it does not get recycled
		 // by the framework when the list tries to clean up memory
		 Bitmap bitmap =  Bitmap.createBitmap(item.getDrawingCache());
		 WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
		 mWindowParams.gravity = Gravity.TOP;
		 mWindowParams.x = 0;
		 mWindowParams.y = y - dragOffset;
		 mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		 mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		 // The window takes neither focus nor touches, so the list keeps receiving the MOVE and UP
		 // events that drive the drag, and it may extend beyond the screen edges.
		 mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
		     | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		     | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		     | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		     | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		 mWindowParams.format = PixelFormat.TRANSLUCENT;
		 mWindowParams.windowAnimations = 0;

		 Context context = listView.getContext();
		 ImageView v = new ImageView(context);
		 v.setImageBitmap(bitmap);

		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 // The image is a separate window over the app placed by mWindowParams; endDrag removes
		 // it.
		 wm.addView(v, mWindowParams);

		 dragImage = v;
	    }

	private void endDrag(int itemIndex) {
		if (dragImage != null) {
			if (dragListener != null) {
				dragListener.onDragEnd(listView.getChildAt(itemIndex)); // end
			}

			// Might have dragged to another location in the list
			if (dragPosition != itemIndex && dragPosition != ListView.INVALID_POSITION) {
				
			    // itemIndex and dragPosition are child indexes of visible rows, so adding
			    // firstVisible gives adapter positions.
			    int firstVisible = listView.getFirstVisiblePosition();
			    int adjustPosition = 0;
			    
			    // adjustPosition shifts both reads below: -1 when the pressed absolute position
			    // equals itemCount, +1 when the drop position does, the second check winning.
			    // Example: itemCount 5, firstVisible 0, itemIndex 5, dragPosition 2 gives -1, so
			    // items 4 and 1 are read.
			    if(itemCount == (itemIndex + firstVisible)) {
			    	adjustPosition = -1;
			    }
			    if(itemCount == (dragPosition + firstVisible)) {
			    	adjustPosition = 1;
			    }
			    
			    // Read from the adapter by position: the row lists follow bind order, which scrolling
			    // changes.
			    SettingsCursorFactory.PlantSettingsCursor item = (SettingsCursorFactory.PlantSettingsCursor)adapter.getItem(itemIndex + firstVisible + adjustPosition);
			    // The id and NRow are read before the next getItem call, because getItem returns
			    // the adapter's one cursor moved to that position.
			    long idItem = item.getId();
			    int nRowItem = item.getNRow();
			    int targetNRow = ((SettingsCursorFactory.PlantSettingsCursor)adapter.getItem(dragPosition + firstVisible + adjustPosition)).getNRow(); 
			    
			    String whereClause;
			    // Moving up shifts rows from the target up to just below the source by +1; moving
			    // down shifts rows after the source up to the target by -1. Example: NRow 1 to 5,
			    // dragging NRow 4 onto NRow 2 turns 2 and 3 into 3 and 4, then the dragged row
			    // takes 2.
			    if(itemIndex > dragPosition)
			    {
			    	whereClause = "WHERE NRow >= " + targetNRow + " AND NRow < " + nRowItem;
			    	dbHelper.executeSql("UPDATE tblSettings SET NRow = NRow + 1 " + whereClause);
			    }
			    else
			    {
			    	whereClause = "WHERE NRow > " + nRowItem + " AND NRow <= " + targetNRow;
			    	dbHelper.executeSql("UPDATE tblSettings SET NRow = NRow - 1 " + whereClause);
			    }
			    
			    // The dragged row takes the target's number last, after the others have made room,
			    // so numbers unique before the move stay unique.
			    dbHelper.executeSql("UPDATE tblSettings SET NRow = " + targetNRow + " WHERE _id = " + idItem);
			    
			    // onStart reopens the database and reloads, showing the new order.
			    onStart();	

			}
			// The image is hidden, removed from the window manager and its drawable released;
			// dragImage null marks that no drag is shown.
			dragImage.setVisibility(View.GONE);

			WindowManager wm = (WindowManager) listView.getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragImage);
			dragImage.setImageDrawable(null);

			dragImage = null;
		}
	}
	
	/**
	 * Rebuilds the list from the database and reattaches every listener; onStart calls it with
	 * false and onResume with true, where true also collapses an expanded search view once the
	 * drawer's menu exists.
	 */
	public void reloadList(boolean phoneOrientationChanged) {
		
		 // Reset before every reload: row lists are cleared for the binder to refill, and the
		 // edited plant is dropped.
		 AppState.getInstance().started = false;
		 drawerFragment = AppState.getInstance().navigationDrawer;
		 drawerFragment.updateModeTitle();
		 if(drawerFragment.menu != null) {
			 if(phoneOrientationChanged && !drawerFragment.searchView.isIconified()) {
				 drawerFragment.searchView.setIconified(true);
			 }
		 }
		 suppressClick = false;
		 idList = new ArrayList();
		 rowNumberList = new ArrayList();
		 
		 // Erase the edited plant
	 	 AppState.getInstance().editedPlant = null;
		 
		 // Falls back to the ListView stored in AppState by onCreateView when this instance has
		 // none.
		 if(listView==null) {
			 listView = AppState.getInstance().listView;
		 }
		 
		 // Force click to trigger item click like clicking on listView row
		 listView.setClickable(true);
		 
		// Listener: show or hide row buttons after layout
		 listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        // Runs after every layout pass, since rows laid out anew need their buttons set
		        // for the current listMode.
		        @Override
		        public void onGlobalLayout() {
		        	// Row buttons are hidden when listMode is 0 and shown otherwise, both after
		        	// layout and when scrolling.
		        	if(AppState.getInstance().listMode == 0) {
		        		hideRowButtons(listView);
		        	} else {
		        		showRowButtons(listView);
		        	}
		        }
		    });

		
		// Listener: open or connect to the selected plant
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Skip a suppressed click
				if(suppressClick) {
					suppressClick = false;
				} else {
					
					// Open the selected plant through the menu action
					if(AppState.getInstance().listMode == 1) {
						// Prepare selected plant
						String connectionId = String.valueOf(id);
						AppState.getInstance().editedPlant = dbHelper.findById(connectionId);
						MenuItem item = drawerFragment.menu.findItem(ViewIds.actionOpenPlant);
						drawerFragment.onOptionsItemSelected(item);
					} else {
			    		
					 // Show Progress
					 showProgress();
			         // In the other list mode the plant is stored as connectedPlant and its
			         // serverAddr and serverPort are tested in the background; onPostExecute then
			         // starts Connector or shows an alert.
			         String connectionId = String.valueOf(id);
			 	 	AppState.getInstance().connectedPlant = dbHelper.findById(connectionId);
			 	 	ConnectionTestTask connectionTest = new ConnectionTestTask();
			 		connectionTest.execute(new String[] {AppState.getInstance().connectedPlant.serverAddr, AppState.getInstance().connectedPlant.serverPort});
					}
				}
			}
		});
		
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	
	    	@Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	    		if(AppState.getInstance().listMode == 0) {
	        		hideRowButtons(listView);
	        	} else {
	        		showRowButtons(listView);
	        	}
	        }

	    	@Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	        		int visibleItemCount, int totalItemCount) {
	        }

	    });
	    
	    
		//  Listener: drag and drop row
		listView.setOnTouchListener(new View.OnTouchListener() {
			
		   @Override
		   public boolean onTouch(View v, MotionEvent ev) {
			   
			   final int action = ev.getAction();
			   
			   final int x = (int) ev.getX();
		       final int y = (int) ev.getY();
		       
		       int sortOrder = AppState.getInstance().sortOrder;
		       
		       // The drag handle is the list's left strip: a sixth of its width below 500 pixels,
		       // an eighth otherwise. Width 480 gives 80 px and width 1080 gives 135 px.
		       int handleWidthDivisor = 0;
		       if (listView.getWidth() < 500) {
		    	   handleWidthDivisor = 6;
		       } else {
		    	   handleWidthDivisor = 8;
		       }

		       // A drag starts only on a press in that strip with sortOrder 0 and listMode 1, the
		       // same condition that picks the draggable row layout.
		       if (action == MotionEvent.ACTION_DOWN && x < listView.getWidth() / handleWidthDivisor && sortOrder == 0 && AppState.getInstance().listMode == 1) { 
		           dragStarted = true;
		       }
		       
		       // Without a drag, false lets the list handle the event as a normal scroll or click;
		       // during a drag every event is consumed.
		       if (!dragStarted) {
		            return false;
		       }
		       
		       switch (action) {
		       
		           case MotionEvent.ACTION_DOWN:
		        	   
		        	   pressedPosition =  listView.pointToPosition(x, y);
		        	   
		               if (pressedPosition != ListView.INVALID_POSITION) {
		            	
		                   final int pressedChild = pressedPosition - listView.getFirstVisiblePosition();
		                   // dragOffset is the touch's distance below the row top minus the list's
		                   // screen offset (rawY - y). Example: list at screen y 200, touch at
		                   // list y 130 (rawY 330), row top 100: dragOffset = 30 - 200 = -170, so
		                   // the window y is 130 + 170 = 300, the row's screen top.
		                   dragOffset = y - listView.getChildAt(pressedChild).getTop();
		                   dragOffset -= ((int)ev.getRawY()) - y;
		                   startDrag(pressedChild, y);
		                   moveDragImage(0, y);
		                   
		               }
		               break;
		           // UP and any action not listed, such as CANCEL, end the drag; MOVE still
		           // reaches its own case below.
		           case MotionEvent.ACTION_UP:
		           default:
		               dragStarted = false;
		               dragPosition = listView.pointToPosition(x, y);
		               int firstVisibleItem = listView.getFirstVisiblePosition();
		               // Converted to a child index to match the index passed to endDrag; a release
		               // off the rows stays INVALID_POSITION, which endDrag skips.
		               if (dragPosition != ListView.INVALID_POSITION) {
		            	   dragPosition = dragPosition - firstVisibleItem;
		               }
		               // pressedPosition becomes a child index using the current first visible
		               // position.
		               endDrag(pressedPosition - listView.getFirstVisiblePosition());
		               break;
		           case MotionEvent.ACTION_MOVE:
		               moveDragImage(0, y);
		               break;
		       }
		       return true;
		       
		   }
		 });

		// Obtain the search query
		String searchQuery = AppState.getInstance().searchQuery;
		
        	// Covers a call on an instance whose onCreateView has not set the helper.
        	if(dbHelper == null) {
        		dbHelper = SettingsDatabase.getInstance(getActivity());
        		dbHelper.openWithDefaults();
        	}
        	// With no search query all settings are listed; otherwise they are filtered by
        	// searchSelection and searchSelectionArgs.
        	if(searchQuery == null || searchQuery.length() == 0) {
	        	cursor = dbHelper.querySettings(null, null);
        	} else {
        		cursor = dbHelper.querySettings(AppState.getInstance().searchSelection, AppState.getInstance().searchSelectionArgs);
        	}
        
        if(cursor != null) {
       		TextView emptyLabel = (TextView) rootView.findViewById(ViewIds.listEmptyText);
       		// The empty label shows when the query returns no rows and hides otherwise; a null
       		// cursor leaves it as it was.
       		emptyLabel.setVisibility((cursor.getCount() != 0) ? View.INVISIBLE : View.VISIBLE);
        }
        
        // The draggable row layout is chosen under the same condition that enables dragging in the
        // touch listener.
        if(AppState.getInstance().sortOrder == 0 && AppState.getInstance().listMode == 1) {
        	 adapter = new SimpleCursorAdapter(rootView.getContext(), LayoutIds.layoutPlantRowDraggable, cursor, projection, viewIds);
        } else {
       		adapter = new SimpleCursorAdapter(rootView.getContext(), LayoutIds.layoutPlantRow, cursor, projection, viewIds);
        }

        // Use a view binder to populate the UI with the information from the cursor.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Every mapped view is cast to TextView. Returning true for every column stops the
            // adapter's default binding; rowNumberText only records NRow and displays nothing.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex){
                TextView textView = (TextView)view;
                SettingsCursorFactory.PlantSettingsCursor settingsCursor = (SettingsCursorFactory.PlantSettingsCursor)cursor;
               	int viewId = view.getId();
               	
               	if(viewId == ViewIds.plantIdText) { 
    				idList.add(settingsCursor.getId());
    				textView.setText(settingsCursor.getIdString());
    				return true;
    			} else if(viewId == ViewIds.rowNumberText) { 
    				rowNumberList.add(settingsCursor.getNRow());
    				return true;
    			} else if(viewId == ViewIds.creationDateText) {
            		String date;
            		// The row with id 1 shows the builtInPlantDate string instead of a formatted
            		// date.
            		if(settingsCursor.getId() == 1) {
            			date = getString(StringIds.builtInPlantDate);
            		} else {
            			date = dateFormat.format(settingsCursor.getDateCreationAdjusted());
            		}
                	textView.setText(date);
                	return true;
                } else if(viewId == ViewIds.plantNameText) {
                	textView.setText(settingsCursor.getPlantName());
                    return true;
                } else {
                    return true;
                }
            }
        });
        
        listView.setAdapter(adapter);
        // Saved for endDrag's edge check; it counts the rows in this cursor.
        itemCount = adapter.getCount();
        
	}
	
	/**
	 * Back while connecting calls dismissProgress on the list screen registered in AppState
	 * instead of the dialog's default back handling.
	 */
	private class BackAwareProgressDialog extends ProgressDialog {

	    public BackAwareProgressDialog(Context context, int theme) {
	        super(context, theme);
	    }

	    @Override
	    public void onBackPressed() {
	    	
	        if(AppState.getInstance().listScreen != null) {
	        	AppState.getInstance().listScreen.dismissProgress();
	        }
	    }
	    
	}
	
	/**
	 * Runs canConnect off the main thread with the address and port strings; onPostExecute then
	 * runs on the main thread.
	 */
	class ConnectionTestTask extends AsyncTask<String, Integer, Boolean>{
	
		protected Boolean doInBackground(String... connectionString){
			
			try{
				 String server = connectionString[0];
				 // A port that is not a number, or a missing argument, throws and falls to the
				 // catch, giving false.
				 int port = Integer.parseInt(connectionString[1]);
				 if(canConnect(server, port)) {
					 return true;
				 } else {
					 return false;
				 }
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			
		}
	
		/**
		 * On success, returningFromConnector keeps the filter through the next onStart. On
		 * failure, the edited plant is cleared and an alert is shown. Progress is dismissed in
		 * both cases.
		 */
		protected void onPostExecute(Boolean result){	
			
			if(result) {
				
				// "Empty" is set in both mode fields before Connector starts; with currentMode no
				// longer "Home", onConfigurationChanged leaves the drawer alone.
				AppState.getInstance().mode = "Empty";
				AppState.getInstance().currentMode = "Empty";
				
		    	listView.setKeepScreenOn(true);
		    	returningFromConnector = true;
				Intent connectorIntent = new Intent(getActivity(), Connector.class);
				startActivity(connectorIntent);
			 
			} else {
		         
				AppState.getInstance().editedPlant = null;
				showAlert(getString(StringIds.connectionTitle), getString(StringIds.serverUnreachableMessage));
		         
			}
			
			dismissProgress();
			
		}
		
	}
	
	// Show progress dialog
	public void showProgress() {
		// The dialog is shown through ProgressRunnable mode 0 on the UI thread, and only if it is
		// not showing yet.
		if(!progressDialog.isShowing()) {
			getActivity().runOnUiThread(new ProgressRunnable(0));
		}
	}
	
}
