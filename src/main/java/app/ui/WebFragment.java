/*
 * Shows a bundled HTML page chosen by AppState.mode in a WebView, hands every link the page
 * follows to an outside app through an ACTION_VIEW intent, and turns the back key into a return to
 * the plant list. onCreateView inflates the view and installs the key handling; onStart, which
 * runs after it, reads the page from a raw resource and loads it.
 */
package app.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.valtenex.appwebclient.NavigationDrawerFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebFragment extends Fragment {

	private View rootView;
	private Context context;
	private NavigationDrawerFragment drawer;
	
	public static WebFragment newInstance() {
		return new WebFragment();
	}
	
	/**
	 * Copies the resource one byte at a time into memory and decodes it with the platform default
	 * charset; if a read fails, the stack trace is printed and whatever was read so far is still
	 * returned.
	 */
	private String readRawResource(int rawId){
		
		InputStream is = getResources().openRawResource(rawId);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0;
		
		try {
			while((i = is.read()) != -1){
				bos.write(i);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// Line breaks and tabs are deleted, not replaced with spaces, so "<p>\r\n\tOne\ntwo</p>"
		// becomes "<p>Onetwo</p>"; "\r\n" is removed first so no stray "\r" is left from a Windows
		// line end, while a lone "\r" is kept.
		return bos.toString().replace("\r\n", "").replace("\n", "").replace("\t", "");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		context = getActivity();
		// Read once here; AppState.navigationDrawer must already be set, because the back handler
		// uses it.
		drawer = AppState.getInstance().navigationDrawer;
		rootView = inflater.inflate(LayoutIds.layoutWeb, container, false);
		
        // Catches the back key.
        rootView.setFocusableInTouchMode(true);
        // The view needs focus to receive keys, and being focusable in touch mode lets it take
        // focus without a trackball or D-pad.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
					// A press sends the key down and then up; only the up goes back, once.
					if (event.getAction() != KeyEvent.ACTION_UP) {
						return true;
					}
					// Goes back to the list fragment.
					PlantListFragment fr = PlantListFragment.newInstance();	
					// The tag "LISTA" lets the list fragment be found later with
					// findFragmentByTag.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(ViewIds.container, fr, "LISTA");
					ft.commit();
					// Resets the drawer to position 0 and rebuilds its options menu from the menu
					// and inflater the drawer kept.
					drawer.currentPosition = 0;
					drawer.onCreateOptionsMenu(drawer.menu, drawer.menuInflater);
					// Consuming both the down and the up events stops the activity's own back
					// handling from also running.
					return true;
				}
				// Other keys fall through to normal handling.
				return false;
			}	
		});
        return rootView;
	}


	@Override
	public void onStart() {
		super.onStart();
		
		WebView webView = (WebView)rootView.findViewById(ViewIds.webView);
		String mode = AppState.getInstance().mode;
		
		// An empty mode becomes "Empty", which no branch below tests, so it gets rawDefault.
		if(mode.length() == 0){
			mode = "Empty";
		}
			
		String html = null;
		
		// Modes are matched case-sensitively: "Home" loads rawHome, while "home" or any unknown
		// name loads rawDefault.
		if(mode.equals("Advanced")){
			html = readRawResource(RawIds.rawAdvanced);
		}else{
			if(mode.equals("Basic")){
				html = readRawResource(RawIds.rawBasic); 
			}else{
				if(mode.equals("Data")){
					html = readRawResource(RawIds.rawData);
				}else{
					if(mode.equals("General")){
						html = readRawResource(RawIds.rawGeneral);
					}else{
						if(mode.equals("Home")){
							html = readRawResource(RawIds.rawHome);
						}else{
							if(mode.equals("Terms")){
								html = readRawResource(RawIds.rawTerms);
							}else{
								html = readRawResource(RawIds.rawDefault);
							}
						}
					}
				}
			}
		}
		// With a base URL the page is not parsed as a URL, so '#' and '%' in it stay text.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		// Installed on each start, so link taps in this WebView go to ExternalLinkClient instead
		// of loading in place.
		webView.setWebViewClient(new ExternalLinkClient());
	}	
	
	@Override
	public void onStop(){
		super.onStop();
	}

    /**
     * Returning true stops the WebView from loading the URL itself, so the loaded page stays as it
     * is and each URL goes out as an intent to whatever app handles it.
     */
    private class ExternalLinkClient extends WebViewClient {

           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	   
        	   // Open links in system browser.
               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               startActivity(i);
               return true;
           }
    }
}
