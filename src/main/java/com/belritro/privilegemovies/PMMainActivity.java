/*
 * Hosts the app's screens in a single fragment container and moves between them through the goto
 * methods. Most of these post their work to the UI thread, close the navigation popup and
 * sometimes clear the back stack first. The login state, made of a download count and a session
 * id, lives in fields that are copied to preferences and to the saved-instance bundle. On a fresh
 * start the activity starts the download service, may send an auto-login request, and shows the
 * splash or location screen. Server results arrive through the NetworkResponseListener callbacks
 * and are turned into localized popups, some of which also clear the login state or lead back to
 * login.
 */
package com.belritro.privilegemovies;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.fragments.AboutFragment;
import com.belritro.privilegemovies.fragments.AccountFragment;
import com.belritro.privilegemovies.fragments.ChangePasswordFragment;
import com.belritro.privilegemovies.fragments.DetailsFragment;
import com.belritro.privilegemovies.fragments.ForgotPasswordFragment;
import com.belritro.privilegemovies.fragments.HelpFragment;
import com.belritro.privilegemovies.fragments.LocationFragment;
import com.belritro.privilegemovies.fragments.LoginFragment;
import com.belritro.privilegemovies.fragments.LostCodeFragment;
import com.belritro.privilegemovies.fragments.MoviesFragment;
import com.belritro.privilegemovies.fragments.PopupFragment;
import com.belritro.privilegemovies.fragments.RedeemFragment;
import com.belritro.privilegemovies.fragments.SplashFragment;
import com.belritro.privilegemovies.fragments.TemporaryPasswordFragment;
import com.belritro.privilegemovies.fragments.listeners.OnDismissedListener;
import com.belritro.privilegemovies.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.LoginRequest;
import com.belritro.privilegemovies.network.data.MovieItem;
import com.example.MediaPlayer.MediaPlayer;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.StatusLine;

/**
 * Serves as the click listener for the menu button, the four navigation entries and the loading
 * overlay. It is also the response listener for the auto-login request built in onCreate.
 */
public class PMMainActivity extends Activity implements View.OnClickListener, NetworkResponseListener
{
	/**
	 * Bundle key for availableDownloads. It is written in onSaveInstanceState and read back in
	 * onCreate when the activity is recreated.
	 */
	private final String DOWNLOAD_BUNDLE_EXTRA = "pm.DOWNLOAD_BUNDLE_EXTRA";
	/**
	 * Bundle key for sessionId, paired with DOWNLOAD_BUNDLE_EXTRA in the same save and restore
	 * steps.
	 */
	private final String SESSION_BUNDLE_EXTRA = "pm.SESSION_BUNDLE_EXTRA";
	/**
	 * Request code passed to startActivityForResult when the player opens; onActivityResult
	 * handles only results that carry this code.
	 */
	private final int REQUEST_RADIUS_PLAYER = 20225;
	
	/**
	 * Drop-down navigation menu created in onCreate. Nearly every navigation method dismisses it
	 * before changing screens, so it never stays open over a new screen.
	 */
	private PopupWindow actionOverflow;
	/**
	 * Static, so the value outlives a single activity instance. When the activity is recreated,
	 * onCreate reads it to bring back an overlay that was showing before.
	 */
	private static boolean loaderDisplay = false;
	
	/**
	 * Count of downloads the user has left, taken from the last successful login or restored from
	 * the bundle or preferences.
	 */
	private int availableDownloads = 0;
	/**
	 * An empty string means logged out, which is the test isLoggedIn applies; clearLoginInfo
	 * resets the field to this value.
	 */
	private String sessionId = "";
	
	private ApiRequest retryRequest = null;
	
	/**
	 * Registered in onResume and unregistered in onPause, so low-battery warnings appear only
	 * while the activity is in the foreground.
	 */
	private final LowBatteryReceiver lowBatteryReceiver = new LowBatteryReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// A failure to start the download service is printed and otherwise ignored; onResume tries
		// to start the service again each time.
		try
		{
			Intent downloading = new Intent(this, DownloadManager.class);
			startService(downloading);
		}
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		setContentView(R.layout.root_layout);
		
		// Must run before updateLocalization and before any popup, because every piece of
		// user-visible text below comes from StringManager.
		StringManager.initManager(this);
		
		// A recreation, such as a rotation, restores the values saved in the bundle. A cold start
		// reads them from preferences instead, and the field values serve as defaults if the
		// bundle lacks a key.
		if(savedInstanceState != null)
		{
			availableDownloads = savedInstanceState.getInt(DOWNLOAD_BUNDLE_EXTRA, availableDownloads);
			sessionId = savedInstanceState.getString(SESSION_BUNDLE_EXTRA, sessionId);
		}
		else
		{
			loadUserData();
		}
		
		// The menu layout is inflated with no parent, and the popup is sized explicitly from
		// dimension resources instead of from the layout.
		View overFlowOptions = LayoutInflater.from(this).inflate(R.layout.nav_pull_down, null);
		actionOverflow = new PopupWindow(overFlowOptions,
								getResources().getDimensionPixelSize(R.dimen.nav_pull_width), 
								getResources().getDimensionPixelSize(R.dimen.nav_pull_height));
		
		findViewById(R.id.menu_button).setOnClickListener(this);
		
		overFlowOptions.findViewById(R.id.browse_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.help_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.about_nav_text).setOnClickListener(this);
		overFlowOptions.findViewById(R.id.account_nav_text).setOnClickListener(this);
		
		// Sets the banner and menu texts once at creation; the menu-button branch of onClick
		// refreshes them again each time the menu opens.
		updateLocalization();
		
		// Picks a first screen only on a fresh start. On recreation the fragment manager restores
		// the fragment that was showing, so replacing it here would throw away that state.
		if(savedInstanceState == null)
		{
			String apiKey = DataManager.getStringPreference(this, DataManager.LOCAL_API_KEY);
			// Only a debug build with no stored API key goes to the location screen. A release
			// build always takes the else branch, even when the key is empty.
			if (apiKey.length() == 0 && BuildConfig.DEBUG)
			{
				gotoLocation();
			}
			else
			{
				String email = DataManager.getStringPreference(this, DataManager.USER_EMAIL);
				String password = DataManager.getStringPreference(this, DataManager.USER_PASSWORD);
				// Auto-login needs the preference flag plus a non-empty email and password. The
				// reply comes back later through receivedResponse, while the splash screen is
				// shown at once either way.
				if (DataManager.getBooleanPreference(this, DataManager.AUTO_LOGIN) && email.length() != 0 && password.length() != 0)
				{
					LoginRequest request = new LoginRequest(apiKey, email, password, null);
					request.responseListener = this;
					NetworkManager.addRequest(this, request);
				}
				
				gotoSplash();
			}
		}
		
		// Brings back the loading overlay if one was visible before recreation. Its click listener
		// is this activity, and onClick has no case for the overlay, so taps are absorbed and do
		// not reach the screen underneath.
		if(loaderDisplay)
		{
			View loader = findViewById(R.id.loading_overlay);
			
			if(loader != null)
			{
				loader.setVisibility(View.VISIBLE);
				loader.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Saves the login fields so a configuration change keeps them without reading preferences
	 * again.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt(DOWNLOAD_BUNDLE_EXTRA, availableDownloads);
        outState.putString(SESSION_BUNDLE_EXTRA, sessionId);
    }
	
	@Override
    protected void onResume() 
    {
        super.onResume();
        
		// Starting a service that is already running only delivers another start command to it, so
		// calling this on every resume keeps the download service running. Downloads are then
		// validated.
		startService(new Intent(this, DownloadManager.class));	
		DownloadManager.validateDownloads();
		registerReceiver(lowBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }
	
	@Override
    protected void onPause()
    {
		// Unregisters before the superclass call, matching the registration in onResume;
		// unregistering a receiver that is not registered would throw.
		unregisterReceiver(lowBatteryReceiver);
		super.onPause();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) 
	{
		// Navigation entries switch screens; the menu button toggles the popup. A click on the
		// loading overlay matches no case and does nothing.
		switch(v.getId())
		{
			case R.id.browse_nav_text:
				gotoMovieList();
				break;
			case R.id.help_nav_text:
				gotoHelp();
				break;
			case R.id.about_nav_text:
				gotoAbout();
				break;
			case R.id.account_nav_text:
				gotoAccount();
				break;
			case R.id.menu_button:
				// Opening the menu first refreshes its texts so a language change shows up, then
				// anchors the popup under the header with no offset.
				if(actionOverflow.isShowing())
					actionOverflow.dismiss();
				else
				{
					updateLocalization();
					
					View view = findViewById(R.id.header_layout);
					actionOverflow.showAsDropDown(view, 0, 0);
				}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open menu; only when the menu is closed does it act normally and
		// pop the back stack or finish.
		if(actionOverflow.isShowing())
			actionOverflow.dismiss();
		else
			super.onBackPressed();
	}
	
	/**
	 * Wraps the work in runOnUiThread so any thread may call it. When called off the UI thread it
	 * returns before the texts change, while on the UI thread runOnUiThread runs the block at
	 * once.
	 */
	private void updateLocalization()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					TextView bannerText = (TextView)findViewById(R.id.deadline_text);
					bannerText.setText(StringManager.getString(StringManager.ID.banner_text));
					
					bannerText = (TextView)actionOverflow.getContentView().findViewById(R.id.browse_nav_text);
					bannerText.setText(StringManager.getString(StringManager.ID.browse_movies));
					
					bannerText = (TextView)actionOverflow.getContentView().findViewById(R.id.help_nav_text);
					bannerText.setText(StringManager.getString(StringManager.ID.help));
					
					bannerText = (TextView)actionOverflow.getContentView().findViewById(R.id.about_nav_text);
					bannerText.setText(StringManager.getString(StringManager.ID.about));
					
					bannerText = (TextView)actionOverflow.getContentView().findViewById(R.id.account_nav_text);
					bannerText.setText(StringManager.getString(StringManager.ID.account));
				}
			} 
		});
	}
	
	/**
	 * Commits straight away without posting to the UI thread, so callers must already be on it. It
	 * replaces the container without adding a back-stack entry.
	 */
	public final void gotoLocation()
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, new LocationFragment());
		transaction.commit();
	}
	
	/**
	 * Same direct commit as gotoLocation. onCreate uses it as the root screen after any auto-login
	 * request has been queued.
	 */
	public final void gotoSplash()
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, new SplashFragment());
		transaction.commit();
	}
	
	/**
	 * Shows one modal message at a time. If a fragment tagged POPUP is already present the call
	 * returns and the new message is dropped. Null button texts and listeners are passed into the
	 * fragment as they are; every caller in this class passes a null checkbox text. The method is
	 * synchronized, so calls from different threads take turns through the preparation steps.
	 */
	public final synchronized void gotoPopup(String title, String message, String checkBoxText, final OnDismissedListener dismissListener,
								String negativeButton, final OnPopupClickListener negativeListener,
								String positiveButton, final OnPopupClickListener positiveListener)
	{
		if(getFragmentManager().findFragmentByTag("POPUP") != null)
			return;
		
		final Bundle args = new Bundle();
		
		args.putString(PopupFragment.STRING_EXTRA_TITLE, title);
		args.putString(PopupFragment.STRING_EXTRA_MESSAGE, message);
		args.putString(PopupFragment.STRING_EXTRA_CHECKBOX_TEXT, checkBoxText);
		args.putString(PopupFragment.STRING_EXTRA_NEGATIVEBUTTON, negativeButton);
		args.putString(PopupFragment.STRING_EXTRA_POSITIVEBUTTON, positiveButton);
		
		// Clears the listeners PopupFragment holds before the new fragment receives its own
		// through the setters below.
		PopupFragment.resetListeners();
		
		// Pauses the calling thread for 50 ms before posting; an interruption simply ends the
		// pause early.
		try { Thread.sleep(50); } catch (InterruptedException e) {}
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					PopupFragment frag = new PopupFragment();
					frag.setNegativeListener(negativeListener);
					frag.setPositiveListener(positiveListener);
					frag.setDismissedListener(dismissListener);
					frag.setArguments(args);
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Adding the popup to the back stack lets the Back key remove it. show()
					// commits the transaction, and any exception it throws, such as one raised
					// when the activity's state is already saved, is swallowed so the popup is
					// just not shown.
					transaction.addToBackStack(null);
					
					try {
						frag.show(transaction, "POPUP");
					}
					catch(Exception e) {}
				}
			}
		});
	}
	
	/**
	 * Clears the back stack and hides the overlay, then replaces the container without a
	 * back-stack entry, so the login screen becomes the new root.
	 */
	public final void gotoLogin()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					clearToRootFragment();
					
					hideLoadingOverlay();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new LoginFragment());
					
					// A commit that throws, for example after the activity's state has been saved,
					// is ignored and the screen does not change.
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Pushed onto the back stack under its own name so Back returns to the screen that opened it,
	 * normally the login screen. The stack is not cleared first.
	 */
	public final void gotoForgotPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					hideLoadingOverlay();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new ForgotPasswordFragment());
					transaction.addToBackStack("FORGOTPASSWORDFRAGMENT");
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Works the same way as gotoForgotPassword, with the temporary-password screen pushed on top
	 * of the current one.
	 */
	public final void gotoTemporaryPassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					hideLoadingOverlay();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new TemporaryPasswordFragment());
					transaction.addToBackStack("TEMPORARYPASSWORDFRAGMENT");
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Pops once for each entry counted on entry; for example, three entries lead to three pops.
	 * popBackStack is asynchronous, so the pops are queued and carried out after this returns,
	 * ahead of a transaction committed right after. Any exception is ignored.
	 */
	private void clearToRootFragment()
	{
		try
		{
			int count = getFragmentManager().getBackStackEntryCount();
			
			for(int i = 0; i < count; i++)
				getFragmentManager().popBackStack();
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * The movie list becomes the root: the stack is cleared, the overlay hidden, and the fragment
	 * replaced with no back-stack entry.
	 */
	public final void gotoMovieList()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					clearToRootFragment();
					
					hideLoadingOverlay();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new MoviesFragment());
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Clears the stack, then adds the help screen with one entry, so Back from help undoes just
	 * that step and returns to the root screen.
	 */
	public final void gotoHelp()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					clearToRootFragment();
					
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new HelpFragment(), "HELP");
					transaction.addToBackStack("HELP");
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Unlike help, this does not clear the stack. The lost-code screen is pushed on top of
	 * whatever is showing, and Back returns there.
	 */
	public final void gotoLostCode()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new LostCodeFragment(), "LOSTCODE");
					transaction.addToBackStack("LOSTCODE");
					
					try { transaction.commit(); } catch(Exception e) {}
				}
			}
		});
	}
	
	/**
	 * Uses the same clear-then-push pattern as gotoHelp, so the account screen always sits one
	 * Back press above the root.
	 */
	public final void gotoAccount()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					clearToRootFragment();
					
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new AccountFragment(), "ACCOUNT");
					transaction.addToBackStack("ACCOUNT");
					
					try { transaction.commit(); } catch(Exception e) {}
				}
			}
		});
	}
	
	/**
	 * Pushed without clearing the stack, typically on top of the account screen, so Back returns
	 * to it.
	 */
	public final void gotoChangePassword()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new ChangePasswordFragment(), "CHANGE_PASSWORD");
					transaction.addToBackStack("CHANGE_PASSWORD");
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Pushed on top of the current screen under the REDEEM name, the same way as lost code.
	 */
	public final void gotoRedeem()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, new RedeemFragment(), "REDEEM");
					transaction.addToBackStack("REDEEM");
					
					try { transaction.commit(); } catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Runs on the caller's thread with no finishing check, so it depends on being called on the UI
	 * thread, as onClick does.
	 */
	public final void gotoAbout()
	{
		clearToRootFragment();
		
		actionOverflow.dismiss();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, new AboutFragment(), "ABOUT");
		transaction.addToBackStack("ABOUT");
		
		try { transaction.commit(); } catch(Exception e){}
	}
	
	/**
	 * The item travels in the fragment's arguments as a Serializable, so the fragment can read it
	 * again after recreation. A failed commit prints a stack trace here instead of being silently
	 * dropped.
	 */
	public final void gotoDetails(final MovieItem item)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					DetailsFragment frag = new DetailsFragment();
					
					Bundle args = new Bundle();
					args.putSerializable(DetailsFragment.MOVIE_ITEM, item);
					frag.setArguments(args);
					
					transaction.replace(R.id.fragment_container, frag, "DETAILS");
					transaction.addToBackStack("DETAILS");
					
					try { transaction.commit(); } catch(Exception e){e.printStackTrace();}
				}
			}
		});
	}
	
	/**
	 * Only the menu dismissal is posted to the UI thread; the player starts immediately on the
	 * calling thread. The player receives the item and the current session id, and its result
	 * returns to onActivityResult under REQUEST_RADIUS_PLAYER.
	 */
	public final void gotoRadius60Player(final MovieItem item)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent playerIntent = new Intent(this, Radius60PlayerActivity.class);
		playerIntent.putExtra(Radius60PlayerActivity.MOVIE_ITEM, item);
		playerIntent.putExtra(Radius60PlayerActivity.SESSION_ID, getSessionId());
		startActivityForResult(playerIntent, REQUEST_RADIUS_PLAYER);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	   // Results for other request codes skip this block and go straight to the superclass call at
	   // the end.
	   if (requestCode == REQUEST_RADIUS_PLAYER)
	   {
	       // the player reports failures with result code 1
	       if (resultCode == Radius60PlayerActivity.BAD_INIT)
	       {
	    	   // If the result carries no error id, the value 0 is used.
	    	   int errCode = data.getIntExtra(Radius60PlayerActivity.ERROR_ID, 0);
	    	   
	    	   // Each listed player error falls through to the error popup below, and the two
	    	   // license errors also drop the stored license first. Any other code is passed to
	    	   // the superclass, and the method returns without a popup.
	    	   switch(errCode)
	    	   {
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_FAILED:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_PLAYER_ERROR:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_NOT_DRM:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_FILE_NOT_FOUND:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_NETWORK:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_CONTENT_CORRUPT:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_DATA_COMPLETE:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_NO_DATA:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_OUT_OF_MEMORY:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_FILE:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_ARG:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_FAIL:
	    		   break;
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_LICENSE_EXPIRED:
	    	   case MediaPlayer.PRDY_MEDIA_ERROR_INVALID_LICENSE:
	    		   // drop the stored license for this movie
	    		   int movieId = data.getIntExtra(Radius60PlayerActivity.MOVIE_ID, 0);
	    		   // Passing null for a movie id clears that movie's stored license; a result
	    		   // without a movie id uses 0.
	    		   DataManager.setLicense(this, movieId, null);
	    		   break;
    		   default:
	    		     super.onActivityResult(requestCode, resultCode, data);
	    		     return;
	    	   }
	    	   
	    	   // Builds a popup with a single OK button and no listeners, so closing it does
	    	   // nothing beyond dismissing it.
	    	   String title = StringManager.getString(StringManager.ID.error);
	   		   String message = StringManager.getString(StringManager.ID.video_error);
	   		   OnDismissedListener dismissListener = null;
	   		   String negativeButton = null;
	   		   OnPopupClickListener negativeListener = null;
	   		   String positiveButton = StringManager.getString(StringManager.ID.ok);
	   		   OnPopupClickListener positiveListener = null;
	   		   
	   		   // onActivityResult runs on the UI thread, so this blocks it for 100 ms. gotoPopup
	   		   // then adds its own 50 ms pause on the same thread.
	   		   try { Thread.sleep(100); } catch (InterruptedException e) {}

	   		   gotoPopup(title, message, null, dismissListener, negativeButton, negativeListener, positiveButton, positiveListener);
	       }
	   }
	   // Reached by every path except the default error case, which has already called the
	   // superclass and returned.
	   super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * As with the player, only the menu dismissal is posted to the UI thread. The trailer activity
	 * is started without expecting a result.
	 */
	public final void gotoTrailer(final String trailer)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					actionOverflow.dismiss();
				}
			}
		});
		
		Intent playerIntent = new Intent(this, TrailerActivity.class);
		playerIntent.putExtra(TrailerActivity.TRAILER_URL, trailer);
		startActivity(playerIntent);
	}
	
	/**
	 * Updates both fields and then writes them to preferences, so a later cold start through
	 * loadUserData sees the same login.
	 */
	public void setLoginInfo(int downloads, String session)
	{
		availableDownloads = downloads;
		sessionId = session;
		saveUserData();
	}
	
	/**
	 * Logging out here pauses downloads and writes the cleared values to preferences. The stored
	 * email, password and HAS_LOGGED_IN flag are left as they are.
	 */
	public void clearLoginInfo()
	{
		availableDownloads = 0;
		sessionId = "";
		DownloadManager.pauseDownload();
		DataManager.setPreference(this, DataManager.AVAILABLE_DOWNLOADS, availableDownloads);
		DataManager.setPreference(this, DataManager.SESSION_ID, sessionId);
	}
	
	private void saveUserData()
	{
		DataManager.setPreference(this, DataManager.AVAILABLE_DOWNLOADS, availableDownloads);
		
		DataManager.setPreference(this, DataManager.SESSION_ID, sessionId);
	}
	
	/**
	 * Used only on a fresh start; a recreated activity reads the bundle instead.
	 */
	private void loadUserData()
	{
		availableDownloads = DataManager.getIntegerPreference(this, DataManager.AVAILABLE_DOWNLOADS);
		
		sessionId = DataManager.getStringPreference(this, DataManager.SESSION_ID);
	}
	
	/**
	 * True for any non-empty session id, whether or not the server still accepts it.
	 */
	public boolean isLoggedIn()
	{
		return sessionId.length() != 0;
	}
	
	/**
	 * Reports whether a login has ever succeeded. receivedResponse sets the flag to true, and the
	 * already-registered popup's log-in button sets it to false.
	 */
	public boolean hasLoggedIn()
	{
		return DataManager.getBooleanPreference(this, DataManager.HAS_LOGGED_IN);
	}
	
	public int getAvailableDownloads()
	{
		return availableDownloads;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * The static flag is set at once on the calling thread, while the view change is posted.
	 * Setting this activity as the overlay's click listener makes the overlay absorb taps.
	 */
	public void showLoadingOverlay()
	{
		loaderDisplay = true;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					View loader = findViewById(R.id.loading_overlay);
					
					if(loader != null)
					{
						loader.setVisibility(View.VISIBLE);
						loader.setOnClickListener(PMMainActivity.this);
					}
				}
			}
		});
	}
	
	/**
	 * Clears the flag and, on the UI thread, hides the overlay and removes its click listener so
	 * taps pass through again.
	 */
	public void hideLoadingOverlay()
	{
		loaderDisplay = false;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing())
				{
					View loader = findViewById(R.id.loading_overlay);
					
					if(loader != null)
					{
						PMMainActivity.this.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
						loader.setOnClickListener(null);
					}
				}
			}
		});
	}
	
	/**
	 * Shows a warning popup for each low-battery broadcast received while registered. The warning
	 * is dropped if another popup is already open.
	 */
	class LowBatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent batteryStatus) 
		{
			String message = StringManager.getString(StringManager.ID.low_battery_warning);
			gotoPopup(StringManager.getString(StringManager.ID.warning), message, null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
		}
	}
	
	/**
	 * Maps a server response code to a popup and hides the loading overlay first. A success shows
	 * nothing, and codes with no case of their own fall to the default popup.
	 */
	public void handleNetworkApiResponse(ApiRequest sentRequest, ApiRequest.ApiResponse response)
	{
		hideLoadingOverlay();
		
		switch(response.mResponseCode)
		{
		case ServiceConstants.CallbackConstants.GENERIC_NETWORK_ERROR:
			// A generic network error also logs the user out locally before the failure message is
			// shown.
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.network_error), 
				  	  StringManager.getString(StringManager.ID.generic_network_failure), 
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.REQUEST_SUCCESS:
			break;
			
		case ServiceConstants.CallbackConstants.INVALID_API_KEY:
		case ServiceConstants.CallbackConstants.API_CALL_FAILURE:
		case ServiceConstants.CallbackConstants.INVALID_ONE_TIME_CODE:
		case ServiceConstants.CallbackConstants.INVALID_PURCHASE_LOCATION:
		case ServiceConstants.CallbackConstants.NO_PURCHASE_LOCATION_AVAILABLE:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
				  	  StringManager.getString(StringManager.ID.request_error), 
				  	  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.INVALID_TIME_STAMP:
			gotoPopup(StringManager.getString(StringManager.ID.network_error), 
				  	  StringManager.getString(StringManager.ID.request_time_error), 
				  	  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.PASSWORDS_SUPPLIED_DOES_NOT_MATCH:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
				  	  StringManager.getString(StringManager.ID.password_match_fail), 
				  	  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
		case ServiceConstants.CallbackConstants.AGE_NOT_CHECKED:
		case ServiceConstants.CallbackConstants.DECLINED_TERMS:
		case ServiceConstants.CallbackConstants.DECLINED_PRIVACY:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
				 	  StringManager.getString(StringManager.ID.terms_not_accepted), 
				 	  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
		case ServiceConstants.CallbackConstants.INVALID_EMAIL_FORMAT:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
				 	  StringManager.getString(StringManager.ID.invalid_email), 
				 	  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
		case ServiceConstants.CallbackConstants.INCORRECT_PASSWORD:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.incorrect_password),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.INVALID_ACCOUNT:
			// The account is gone, so the local session is cleared before the popup appears.
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.account_not_found),
					  null,
					  null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.INVALID_NOUNCE:
		case ServiceConstants.CallbackConstants.INVALID_SESSION_ID:
		case ServiceConstants.CallbackConstants.SESSION_EXPIRED:
		case ServiceConstants.CallbackConstants.FACEBOOK_LOGIN_FAIL:
			// Each of these session failures clears the login state. The popup offers a log-in
			// button that opens the login screen and an OK button that only closes it.
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.session_expired_error),
					  null,
					  null, StringManager.getString(StringManager.ID.log_in), new OnPopupClickListener(){
						@Override
						public void onClick(View v) 
						{
							gotoLogin();
						}
					}, StringManager.getString(StringManager.ID.ok),
					   null);
			break;
		case ServiceConstants.CallbackConstants.INVALID_VOUCHER_CODE:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.invalid_code),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.NO_MOVIES_AVAILABLE:
		case ServiceConstants.CallbackConstants.NO_STATIC_INFO_CONTENT:
		case ServiceConstants.CallbackConstants.INVALID_MOVIE_ID:
		case ServiceConstants.CallbackConstants.INVALID_DRM_CONTENT:
		case ServiceConstants.CallbackConstants.NO_METADATA_FOUND:
			gotoPopup(StringManager.getString(StringManager.ID.content_not_found), 
					  StringManager.getString(StringManager.ID.movie_unavailable),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.NO_DOWNLOAD_CREDITS_AVAILABLE:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.no_credits),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.TEMPORARY_PASSWORD_PROVIDED:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.temporary_password),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		// Closing this popup clears the stored API key and finishes the activity, so the user
		// cannot keep using the app after this response.
		case ServiceConstants.CallbackConstants.THIRD_PARTY_SPECIFIED_INACTIVE:
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.service_unavailble),
					  null, new OnDismissedListener(){
						
						@Override
						public void onDismissed() 
						{
							DataManager.setPreference(PMMainActivity.this, DataManager.LOCAL_API_KEY, null);
							finish();
						}
					  }, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.NEW_OLD_PASWORD_MATCH:
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.password_used),
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
		case ServiceConstants.CallbackConstants.USER_ALREADY_REGISTERED:
			// The log-in button also resets HAS_LOGGED_IN before opening the login screen; OK only
			// closes the popup.
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  StringManager.getString(StringManager.ID.already_registered),
					  null, null, StringManager.getString(StringManager.ID.log_in), new OnPopupClickListener(){
						@Override
						public void onClick(View v) 
						{
							DataManager.setPreference(PMMainActivity.this, DataManager.HAS_LOGGED_IN, false);
							gotoLogin();
						}
					}, StringManager.getString(StringManager.ID.ok),
					   null);
			break;
			
		case ServiceConstants.CallbackConstants.INVALID_TERRITORY:
			String message = StringManager.getString(StringManager.ID.territory_support_error);
			// The territory is unsupported, so this ends the same way as the inactive-service
			// case: once the popup closes, the API key is cleared and the activity finishes.
			clearLoginInfo();
			gotoPopup(StringManager.getString(StringManager.ID.territory_not_found), message,
					  null, new OnDismissedListener(){
						@Override
						public void onDismissed() 
						{
							DataManager.setPreference(PMMainActivity.this, DataManager.LOCAL_API_KEY, null);
							finish();
							}
						  }, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		case ServiceConstants.CallbackConstants.NOT_FOUND_FOR_LANGUAGE:
		case ServiceConstants.CallbackConstants.INVALID_LANGUAGE:
			// Reuses the message variable declared in the territory case, which Java allows
			// because all cases of a switch share one scope; it is assigned here before use.
			message = StringManager.getString(StringManager.ID.lang_unavailble);
			gotoPopup(StringManager.getString(StringManager.ID.error), 
					  message,
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
			
		// Anything else: show the server's error message to the user
		default:
			// Uses the server's own error text as the popup body, under the generic network-error
			// title.
			gotoPopup(StringManager.getString(StringManager.ID.network_error), 
					  response.mErrorMessage,
					  null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			break;
		}
	}
	
	/**
	 * Uses the given status text as the popup body as it is.
	 */
	public void handleNetworkFailure(String status)
	{
		hideLoadingOverlay();
		
		gotoPopup(	StringManager.getString(StringManager.ID.error), status, 
					null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
	}
	
	/**
	 * The status line itself is not shown; the user always sees the same check-your-connection
	 * message.
	 */
	public void handleNetworkStatusLineFailure(StatusLine status)
	{
		hideLoadingOverlay();
		
		String message = StringManager.getString(StringManager.ID.check_connection);
		gotoPopup(	StringManager.getString(StringManager.ID.general_network_error), message, 
					null, null, null, null, 
					StringManager.getString(StringManager.ID.ok), null);
	}
	
	/**
	 * Both branches show the same popup. Only exceptions other than unknown-host and socket errors
	 * also print a stack trace.
	 */
	public void handleNetworkExceptionFailure(Exception status)
	{
		hideLoadingOverlay();
		
		if(status instanceof UnknownHostException || status instanceof SocketException)
		{
			gotoPopup(	StringManager.getString(StringManager.ID.general_network_error), 
						StringManager.getString(StringManager.ID.check_connection), 
						null, null, null, null, 
						StringManager.getString(StringManager.ID.ok), null);
		}
		else
		{
			status.printStackTrace();
			String message = StringManager.getString(StringManager.ID.check_connection);
			gotoPopup(	StringManager.getString(StringManager.ID.general_network_error), 
						message, 
						null, null, null, null, 
						StringManager.getString(StringManager.ID.ok), null);
		}
	}


	/**
	 * Reached only when an HTTP request fails at the status-line level; any content of the status
	 * line is ignored.
	 */
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) 
	{
		if(PMMainActivity.this != null)
		{
			handleNetworkStatusLineFailure(status);
		}
	}

	/**
	 * Covers transport errors, such as a failed DNS lookup, that never produced a response.
	 */
	@Override
	public void failedWithException(ApiRequest sentRequest, Exception status) 
	{
		if(PMMainActivity.this != null)
		{
			handleNetworkExceptionFailure(status);
		}
	}

	/**
	 * Receives the reply to requests that use this activity as their listener, such as the
	 * auto-login request sent in onCreate.
	 */
	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) 
	{
		if(PMMainActivity.this != null)
		{
			if(data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS)
			{
				DataManager.setPreference(this, DataManager.HAS_LOGGED_IN, true);
				
				// The cast assumes a successful response reaching this method is a login response,
				// as the auto-login request sent in onCreate produces.
				LoginRequest.Response responseData = (LoginRequest.Response)data;
				
				setLoginInfo(responseData.mAvailableDownloads, responseData.mSessionId);
			}
			else if(data.mResponseCode == ServiceConstants.CallbackConstants.TEMPORARY_PASSWORD_PROVIDED)
			{
				// A temporary-password reply is only logged here. No popup appears and no login
				// state is stored.
				Log.e("Main", "Temporary PW provided hit");
			}
			else
			{
				// Every other code goes to the shared handler, which hides the overlay and shows
				// the matching popup.
				handleNetworkApiResponse(sentRequest, data);
			}
		}
	}
}
