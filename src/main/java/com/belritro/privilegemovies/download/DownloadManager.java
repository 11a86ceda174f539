/*
 * Android service that keeps a static list of movie download records and runs one movie download
 * at a time. On creation it reads the list from a serialized file, which only accepts an
 * allow-list of classes, and then rescans several storage folders for files named by movie id. A
 * download passes through a chain of network requests (one-time code, then movie URL), then a
 * background thread streams the file and resumes a partial file, then reports the download and
 * fetches a licence. The list, listeners, directories and running task are static and shared
 * between the main thread, network callbacks and the download thread. The static entry points need
 * the service created first, because onCreate sets the instance and the directories. Pausing,
 * Wi-Fi loss and a new download each only set a cancel flag, which the running task polls.
 */
package com.belritro.privilegemovies.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.belritro.privilegemovies.DataManager;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.Constants;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.Radius60PlayerActivity;
import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.DownloadUrlRequest;
import com.belritro.privilegemovies.network.data.GetOneTimeDownloadCodeRequest;
import com.belritro.privilegemovies.network.data.GetOneTimeLicenseCodeRequest;
import com.belritro.privilegemovies.network.data.LicenseUrlRequest;
import com.belritro.privilegemovies.network.data.ReportMovieDownloadedRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.StatusLine;

public class DownloadManager extends Service
{
	/**
	 * Codes kept in DownloadItem.downloadLocation for the folder where a movie file was found or
	 * written.
	 */
	public static final int PRIVATE_DIRECTORY = 1;
	public static final int INTERNAL_DIRECTORY = 2;
	public static final int EXTERNAL_DIRECTORY = 3;
	public static final int EXTERNAL_PRE_KITKAT_DIRECTORY = 4;
	/**
	 * Fixed SD card path. Before KitKat it is the external folder itself; on KitKat and later it
	 * is an extra folder that is scanned last.
	 */
	public static final String PRE_KITKAT_EXTERNAL = "/storage/removable/sdcard1";
	public static File privateDirectory;
	public static File internalDirectory;
	public static File externalDirectory;
	public static File oldExternalDirectory;
	/**
	 * Root where new downloads and the serialized list go. setStatic and setDownloadToSdCard set
	 * it to externalDirectory or internalDirectory.
	 */
	public static File fileDirectory;
	/**
	 * App name plus a trailing slash, so run can build the file path as folderName + movieId
	 * beneath a root.
	 */
	public static String folderName;
	/**
	 * Serialized download list, kept in fileDirectory; its name is skipped in every folder scan.
	 */
	private static final String MGMT_DATABASE = "main.db";
	private static boolean downloadToSdCard = false;
	/**
	 * Set by setStatic during onCreate and cleared on destroy; startDownload and checkExternal
	 * depend on it.
	 */
	private static DownloadManager instance;
	/**
	 * Shared by the main thread and the download thread; onCreate replaces it wholesale when the
	 * saved list loads.
	 */
	private static List<DownloadItem> downloadList = new ArrayList<DownloadItem>();
	private static List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	/**
	 * Volatile because the download thread and network callbacks read and clear it; null means no
	 * download is running.
	 */
	private static volatile DownloadTask activeTask;
	
	/**
	 * Linear search that returns the first item with that id, or null.
	 */
	private static DownloadItem getQueued(int movieId)
	{
		for (DownloadItem dlItem : downloadList)
		{
			if (dlItem.movieId == movieId)
			{
				return dlItem;
			}
		}
		
		return null;
	}
	
	/**
	 * Only asks the running download to stop: its thread keeps the partial file, clears the running
	 * state and tells the listeners onDownloadPaused when it has stopped.
	 */
	private static void cancelActiveDownload()
	{
		DownloadTask task = activeTask;
		if (task != null)
		{
			task.cancelled = true;
		}
	}
	
	protected static List<DownloadListener> getDownloadListeners() { return downloadListeners; }

	/**
	 * Allow-list for deserializing the saved list. It accepts ArrayList, any class under this
	 * package or its subpackages, and top-level java.lang classes. It also accepts two-character
	 * array names such as "[B". "java.lang.Integer" passes, but "java.lang.reflect.Proxy" fails
	 * because a dot follows the prefix.
	 */
	private static boolean isDownloadDataClass(String name)
	{
		if (name.equals(ArrayList.class.getName()))
		{
			return true;
		}
		if (name.startsWith(DownloadManager.class.getPackage().getName() + "."))
		{
			return true;
		}
		if (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0)
		{
			return true;
		}
		return name.length() == 2 && name.charAt(0) == '[';
	}

	/**
	 * Zeroes every item's size and rebuilds it from files on disk, so an item whose file is gone
	 * reads as not started. Folders are scanned in a fixed order: private root, private subfolder,
	 * internal, external, then the old external path. A later match for the same id overwrites the
	 * earlier size and location. Does nothing before setStatic has set internalDirectory.
	 */
	public static void validateDownloads()
	{
		//Search through our files for valid movies
		if (internalDirectory == null)
		{
			return;
		}
		
		// Refreshes externalDirectory and oldExternalDirectory before scanning them.
		checkExternal();
		for (DownloadItem dlItem : downloadList)
		{
			dlItem.downloadedSize = 0;
		}
		
		File[] files = privateDirectory.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				try
				{
					if (file.getName().equals(MGMT_DATABASE))
					{
						continue;
					}
					
					// A name that is not an integer throws NumberFormatException, and the catch
					// skips that file.
					int movieId = Integer.parseInt(file.getName());
					long fileSize = file.length();
					DownloadItem dItem = getQueued(movieId);
					if (dItem != null)
					{
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = PRIVATE_DIRECTORY;
					}
					else
					{
						dItem = new DownloadItem();
						dItem.movieId = movieId;
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = PRIVATE_DIRECTORY;
						
						downloadList.add(dItem);
					}
				}
				catch (Exception e)
				{
					continue;
				}
			}
		}
		
		File privateFiles = new File(privateDirectory, folderName);
		files = privateFiles.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				try
				{
					if (file.getName().equals(MGMT_DATABASE))
					{
						continue;
					}
					
					int movieId = Integer.parseInt(file.getName());
					long fileSize = file.length();
					DownloadItem dItem = getQueued(movieId);
					if (dItem != null)
					{
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = PRIVATE_DIRECTORY;
					}
					else
					{
						dItem = new DownloadItem();
						dItem.movieId = movieId;
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = PRIVATE_DIRECTORY;
						
						downloadList.add(dItem);
					}
				}
				catch (Exception e)
				{
					continue;
				}
			}
		}
		
		File internalFiles = new File(internalDirectory, folderName);
		files = internalFiles.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				try
				{
					if (file.getName().equals(MGMT_DATABASE))
					{
						continue;
					}
					
					int movieId = Integer.parseInt(file.getName());
					long fileSize = file.length();
					DownloadItem dItem = getQueued(movieId);
					if (dItem != null)
					{
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = INTERNAL_DIRECTORY;
					}
					else
					{
						dItem = new DownloadItem();
						dItem.movieId = movieId;
						dItem.downloadedSize = fileSize;
						dItem.downloadLocation = INTERNAL_DIRECTORY;
						
						downloadList.add(dItem);
					}
				}
				catch (Exception e)
				{
					continue;
				}
			}
		}
		
		// Before KitKat only externalDirectory is scanned; oldExternalDirectory is assigned only
		// on the KitKat branch of checkExternal.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			//Search through external files if they are available
			if (externalDirectory != null)
			{
				files = (new File(externalDirectory, folderName)).listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						try
						{
							if (file.getName().equals(MGMT_DATABASE))
							{
								continue;
							}
							
							int movieId = Integer.parseInt(file.getName());
							long fileSize = file.length();
							DownloadItem dItem = getQueued(movieId);
							if (dItem != null)
							{
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_DIRECTORY;
							}
							else
							{
								dItem = new DownloadItem();
								dItem.movieId = movieId;
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_DIRECTORY;
								
								downloadList.add(dItem);
							}
						}
						catch (Exception e)
						{
							continue;
						}
					}
				}
			}
		}
		else
		{
			//Search through external files if they are available
			if (externalDirectory != null)
			{
				files = (new File(externalDirectory, folderName)).listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						try
						{
							if (file.getName().equals(MGMT_DATABASE))
							{
								continue;
							}
							
							int movieId = Integer.parseInt(file.getName());
							long fileSize = file.length();
							DownloadItem dItem = getQueued(movieId);
							if (dItem != null)
							{
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_DIRECTORY;
							}
							else
							{
								dItem = new DownloadItem();
								dItem.movieId = movieId;
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_DIRECTORY;
								
								downloadList.add(dItem);
							}
						}
						catch (Exception e)
						{
							continue;
						}
					}
				}
			}
			
			//Search through external files if they are available
			if (oldExternalDirectory != null)
			{
				// Scanned last, so a movie found here ends with location
				// EXTERNAL_PRE_KITKAT_DIRECTORY.
				files = (new File(oldExternalDirectory, folderName)).listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						try
						{
							if (file.getName().equals(MGMT_DATABASE))
							{
								continue;
							}
							
							int movieId = Integer.parseInt(file.getName());
							long fileSize = file.length();
							DownloadItem dItem = getQueued(movieId);
							if (dItem != null)
							{
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_PRE_KITKAT_DIRECTORY;
							}
							else
							{
								dItem = new DownloadItem();
								dItem.movieId = movieId;
								dItem.downloadedSize = fileSize;
								dItem.downloadLocation = EXTERNAL_PRE_KITKAT_DIRECTORY;
								
								downloadList.add(dItem);
							}
						}
						catch (Exception e)
						{
							continue;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cancelling only sets the flag, so the list is saved with whatever sizes the thread has
	 * reached so far.
	 */
	private void closeDownloadManager()
	{
		cancelActiveDownload();
		saveDownloadData();
		
		instance = null;
	}

	/**
	 * True from the moment startDownload installs a task until that task's end() clears it, which
	 * includes the licence requests.
	 */
	public static boolean isDownloading() { return activeTask != null; }
	
	public static boolean isDownloading(int movieId)
	{
		DownloadTask task = activeTask;
		return task != null && task.item.movieId == movieId;
	}
	
	/**
	 * True for a queued movie whose file is partly downloaded and that is not the running download.
	 */
	public static boolean isDownloadingPaused(int movieId)
	{
		DownloadItem dItem = getQueued(movieId);
		return dItem != null && dItem.downloadedSize > 0 && !dItem.isComplete() && !isDownloading(movieId);
	}
	
	/**
	 * Uses the first item with that id; an id that is not queued gives false.
	 */
	public static boolean isDownloaded(int movieId)
	{
		for (DownloadItem dlItem : downloadList)
		{
			if (dlItem.movieId == movieId)
			{
				return dlItem.isComplete();
			}
		}
		
		return false;
	}
	
	/**
	 * Mutates the shared list directly. Callbacks loop over a copy from listeners(), so a listener
	 * may add or remove itself during a callback.
	 */
	public static void addDownloadListener(DownloadListener listener) 
	{
		downloadListeners.add(listener);
	}
	
	public static void removeDownloadListener(DownloadListener listener) 
	{
		downloadListeners.remove(listener);
	}
	
	public void playDownload()
	{
	}
	
	/**
	 * When the service is not running this only starts it and returns false, so the caller has to
	 * call again once the service exists. A movie is queued and its download started only while
	 * Wi-Fi is connected; a download already running is stopped first.
	 */
	public static boolean startDownload(PMMainActivity context, int movieId)
	{
		boolean startDownload = false;
		
		if (instance != null)
		{
			//Cancel out existing download
			cancelActiveDownload();
			
			ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo.isConnected())
			{
				startDownload = true;
				
				DownloadItem dItem = getQueued(movieId);
				if (dItem == null)
				{
					dItem = new DownloadItem();
					dItem.movieId = movieId;
					downloadList.add(dItem);
				}
				
				// The running task is passed as previous, so the new thread joins the old one
				// before touching any file. The old task was flagged cancelled just above.
				DownloadTask task = new DownloadTask(context, dItem, activeTask);
				// Installed before begin so that end() in this task's callbacks recognises it as
				// the active task.
				activeTask = task;
				task.begin();
			}
		}
		else
		{
	        //Kick-start the service
			try
			{
		        // Starting the service runs onCreate, which sets instance, so a later call takes
		        // the branch above.
		        Intent intent = new Intent(context, DownloadManager.class);
		        context.startService(intent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return startDownload;
	}
	
	/**
	 * Saves at once while the thread may still be writing; the thread saves again from
	 * stopCancelled when it stops.
	 */
	public static void pauseDownload()
	{
		cancelActiveDownload();
		
		saveDownloadData();
	}
	
	/**
	 * Scales getPercentComplete by 100 and truncates, so 0.457f becomes 45. Any value below 2,
	 * including 0, is reported as 1, so a queued movie never shows 0. A movie that is not queued
	 * gives 0.
	 */
	public static int getProgressForMovie(int movieId)
	{
		for (DownloadItem dlItem : downloadList)
		{
			if (dlItem.movieId == movieId)
			{
				int progress = (int)(dlItem.getPercentComplete() * 100.0f);
				if (progress < 2)
				{
					progress = 1;
				}
				
				return progress;
			}
		}
		
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) { return binder; }

	/**
	 * Handed out by onBind so that a component bound in the same process can reach the service
	 * object.
	 */
	private class LocalBinder extends Binder
	{
		public DownloadManager getService() { return DownloadManager.this; }
	}
	
	private IBinder binder = new LocalBinder();
	
	/**
	 * internalDirectory is the shared storage root and privateDirectory is the app's files folder;
	 * the movie subfolder is created under both. Must run before the saved list loads, because
	 * that path depends on fileDirectory.
	 */
	private static void setStatic(DownloadManager inst)
	{
		instance = inst;
		
		internalDirectory = Environment.getExternalStorageDirectory();
		privateDirectory = instance.getFilesDir();
		folderName = instance.getString(R.string.app_name) + "/";
		
		//Create the movie folders if they don't exist yet
		File filesPrivate = new File(privateDirectory, folderName);
		if (!filesPrivate.exists())
		{
			filesPrivate.mkdirs();
		}
		
		File filesExternal = new File(internalDirectory, folderName);
		if (!filesExternal.exists())
		{
			filesExternal.mkdirs();
		}
		
		//See if we can find external SD Card
		checkExternal();
		if (downloadToSdCard && externalDirectory != null)
		{
			fileDirectory = externalDirectory;
		}
		else
		{
			fileDirectory = internalDirectory;
		}
	}
	
	public static boolean getDownloadToSdCard() { return downloadToSdCard; }
	
	/**
	 * Falls back to internal storage when no SD card is known, but stores the preference as asked.
	 * Moving fileDirectory also moves where main.db is read and written.
	 */
	public static void setDownloadToSdCard(Context con, boolean sdCard)
	{
		downloadToSdCard = sdCard;
		
		if (downloadToSdCard && externalDirectory != null)
		{
			fileDirectory = externalDirectory;
		}
		else
		{
			fileDirectory = internalDirectory;
		}
		
		DataManager.setPreference(con, DataManager.SD_CARD_DOWNLOAD, downloadToSdCard);
	}	
	
	/**
	 * Only WIFI_STATE_DISABLED acts: the running download is cancelled and listeners hear
	 * onWifiLost. The pause callback follows later from the task itself.
	 */
	private BroadcastReceiver wifiListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState)
			{
				case WifiManager.WIFI_STATE_DISABLED:
					
					DownloadManager.cancelActiveDownload();
					for (DownloadListener listener : DownloadManager.getDownloadListeners())
					{
						listener.onWifiLost();
					}
					break;
			}
		}
	};
	
	/**
	 * On KitKat and later, the second entry of getExternalFilesDirs is taken as the SD card
	 * folder. With one entry or fewer, the earlier value is kept; if that is null, the exists()
	 * call throws and the catch leaves it null. Returns true only when the folder exists and its
	 * movie subfolder exists or can be made; every other path nulls externalDirectory.
	 */
	@SuppressLint("NewApi")
	public static boolean checkExternal()
	{
		try
		{
			String state = Environment.getExternalStorageState();
		    if (state.equals(Environment.MEDIA_MOUNTED))
		    {
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		    	{
			        File[] files = instance.getExternalFilesDirs(null);
			        if (files.length > 1)
			        {
			        	externalDirectory = files[1];
			        }
			        
			        oldExternalDirectory = new File(PRE_KITKAT_EXTERNAL);
			        checkOldExternal();
		    	}
		    	else
		    	{
		    		instance.getExternalFilesDir(null);
		    		externalDirectory = new File(PRE_KITKAT_EXTERNAL);
		    	}

	        	if (!externalDirectory.exists())
	        	{
	        		externalDirectory.mkdirs();
	        	}
	        	
	        	if (externalDirectory.exists())
	        	{
	        		File files = new File(externalDirectory, folderName);
	        		if (!files.exists() && !files.mkdirs())
	        		{
	        			externalDirectory = null;
	        		}
	        		else
	        	    {
	        			return true;
	        	    }
	        	}
	        	else
	        	{
	        		externalDirectory = null;
	        	}
		    }
		    else
		    {
		    	externalDirectory = null;
		    }
		}
		catch (Exception ex)
		{
			externalDirectory = null;
		}
		
		return false;
	}
	
	/**
	 * Applies the same existence and subfolder test to the fixed path, and nulls
	 * oldExternalDirectory on any failure.
	 */
	private static void checkOldExternal()
	{
		try
		{
			if (!oldExternalDirectory.exists())
        	{
				oldExternalDirectory.mkdirs();
        	}
        	
        	if (oldExternalDirectory.exists())
        	{
        		File files = new File(oldExternalDirectory, folderName);
        		if (!files.exists() && !files.mkdirs())
        		{
        			oldExternalDirectory = null;
        		}
        	}
        	else
        	{
        		oldExternalDirectory = null;
        	}
		}
		catch (Exception ex)
		{
			oldExternalDirectory = null;
		}
	}
	
	public static boolean emergencyExternalCheck()
	{
		// With no external directory known, the pre-KitKat SD card path is checked.
		File externalDir = externalDirectory != null ? externalDirectory : new File(PRE_KITKAT_EXTERNAL);
		//Check if we can write to the directory
		File checkFolder = new File(externalDir, "" + System.currentTimeMillis());
		
		// True only if the folder exists and a fresh subfolder, named by the current time in
		// milliseconds, could be created. The probe folder is then deleted.
		boolean externalExists = externalDir.exists();
		boolean canMakeDirectory = checkFolder.mkdir();
		checkFolder.delete();
		
		return (externalExists && canMakeDirectory);
	}
	
	@Override
	public void onCreate() 
	{		
		super.onCreate();
		
		// Read before setStatic so its choice between SD card and internal root follows the saved
		// preference.
		downloadToSdCard = DataManager.getBooleanPreference(this, DataManager.SD_CARD_DOWNLOAD);
		
		// Media mount broadcasts carry a file: URI, so the filter needs the file scheme to match
		// them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		registerReceiver(externalListener, filter);
		
		setStatic(this);
				
		IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    registerReceiver(wifiListener, wifiFilter);
	    
	    //Load up our list of current downloads, if they exist
    	try
    	{
    		File mgmtFile = new File(fileDirectory, MGMT_DATABASE);
    		if (mgmtFile.exists())
    		{
    			FileInputStream fin = new FileInputStream(mgmtFile);
    			ObjectInputStream ois = new ObjectInputStream(fin)
    			{
    				@Override
    				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    				{
    					// Any class outside the allow-list aborts the whole read; the catch below
    					// then keeps the current list.
    					if (!isDownloadDataClass(desc.getName()))
    					{
    						throw new InvalidClassException(desc.getName(), "Unexpected class in download data");
    					}
    					return super.resolveClass(desc);
    				}

    				@Override
    				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
    				{
    					throw new InvalidClassException("Unexpected proxy class in download data");
    				}
    			};
    	    	
    	    	// Replaces the static list with the saved one; items keep their stored sizes until
    	    	// validateDownloads rescans.
    	    	downloadList = (List<DownloadItem>)ois.readObject();
    	    	ois.close();
    		}
    		else
    		{
    			// An empty file is created because saveDownloadData only writes when the file
    			// already exists.
    			mgmtFile.createNewFile();
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
	    // Runs after loading so sizes and locations reflect the files actually on disk.
	    validateDownloads();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Receivers are unregistered before closing so no broadcast reaches a service that is
		// shutting down.
		unregisterReceiver(externalListener);
	    unregisterReceiver(wifiListener);
		
		closeDownloadManager();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start request rescans storage; START_STICKY asks the system to recreate the service
		// after it is killed.
		validateDownloads();
		
	    //We want this service to continue running until it is explicitly stopped, so return sticky.
	    return START_STICKY;
	}
	
	/**
	 * Overwrites the file with the whole list. Does nothing when the file is missing from the
	 * current fileDirectory. Errors are printed and swallowed.
	 */
	public static void saveDownloadData()
	{
		try
    	{
    		File mgmtFile = new File(fileDirectory, MGMT_DATABASE);
    		if (mgmtFile.exists())
    		{
    			FileOutputStream fos = new FileOutputStream(mgmtFile);
    			ObjectOutputStream oos = new ObjectOutputStream(fos);
    			
    			oos.writeObject(downloadList);
    			oos.close();
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * One download: the one-time code and movie URL through the network manager, the file on a
	 * thread of its own, then the report and the licence. Callbacks reach a copy of the listeners.
	 */
	private static class DownloadTask implements Runnable, NetworkResponseListener
	{
		final DownloadItem item;
		final Context context;
		final String apiKey;
		final String sessionId;
		/**
		 * Task this one replaced; its thread is joined before this one writes.
		 */
		final DownloadTask previous;
		/**
		 * Set from other threads and checked on every network response and after every chunk read.
		 */
		volatile boolean cancelled;
		/**
		 * Null until the movie URL arrives, so a replaced task that never reached that step is not
		 * joined.
		 */
		Thread thread;
		String movieUrl;
		
		DownloadTask(PMMainActivity activity, DownloadItem item, DownloadTask previous)
		{
			this.item = item;
			// Keeps the application context rather than the activity, because the task outlives
			// the screen.
			this.context = activity.getApplicationContext();
			this.apiKey = DataManager.getStringPreference(activity, DataManager.LOCAL_API_KEY);
			this.sessionId = activity.getSessionId();
			this.previous = previous;
		}
		
		/**
		 * A finished file skips straight to the licence chain.
		 */
		void begin()
		{
			if (item.isComplete())
			{
				requestLicense();
			}
			else
			{
				send(new GetOneTimeDownloadCodeRequest(apiKey, sessionId, item.movieId));
			}
		}
		
		/**
		 * Routes the response back to receivedResponse or the failure methods of this task.
		 */
		private void send(ApiRequest request)
		{
			request.responseListener = this;
			NetworkManager.addRequest(context, request);
		}
		
		private void requestLicense()
		{
			send(new GetOneTimeLicenseCodeRequest(apiKey, sessionId, item.movieId));
		}
		
		/** Clears the running state if this is still the running download. */
		private boolean end()
		{
			// Clears the state only if it is still this task, so a replaced task finishing late
			// cannot clear its successor.
			if (activeTask == this)
			{
				activeTask = null;
				return true;
			}
			return false;
		}
		
		/**
		 * The partial file stays on disk, so a later start resumes it with a Range request.
		 */
		private void stopCancelled()
		{
			end();
			saveDownloadData();
			for (DownloadListener listener : listeners())
			{
				listener.onDownloadPaused(item);
			}
		}
		
		/**
		 * Moves the chain on one step per response. Download code leads to a URL request, and the
		 * URL starts the thread. Licence code leads to a licence URL, which is stored before the
		 * task ends. Cancellation is checked first, so a cancelled task sends nothing further. A
		 * non-success code ends the task and reports the response and request. Responses of other
		 * types match no branch and are ignored.
		 */
		@Override
		public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
		{
			if (cancelled)
			{
				stopCancelled();
			}
			else if (response.mResponseCode != ServiceConstants.CallbackConstants.REQUEST_SUCCESS)
			{
				end();
				for (DownloadListener listener : listeners())
				{
					listener.onDownloadError(item, response, request);
				}
			}
			else if (response instanceof GetOneTimeDownloadCodeRequest.Response)
			{
				send(new DownloadUrlRequest(apiKey, sessionId, ((GetOneTimeDownloadCodeRequest.Response) response).mRequestCode, item.movieId));
			}
			else if (response instanceof DownloadUrlRequest.Response)
			{
				movieUrl = ((DownloadUrlRequest.Response) response).mMovieUrl;
				thread = new Thread(this, "Download " + item.movieId);
				thread.start();
			}
			else if (response instanceof GetOneTimeLicenseCodeRequest.Response)
			{
				send(new LicenseUrlRequest(apiKey, sessionId, ((GetOneTimeLicenseCodeRequest.Response) response).mRequestCode, item.movieId));
			}
			else if (response instanceof LicenseUrlRequest.Response)
			{
				DataManager.setLicense(context, item.movieId, Radius60PlayerActivity.getLicenseString(((LicenseUrlRequest.Response) response).mLicenceUrl));
				end();
				for (DownloadListener listener : listeners())
				{
					listener.onLicenseFinished(item);
				}
			}
		}
		
		@Override
		public void failedWithException(ApiRequest request, Exception e)
		{
			fail(e);
		}
		
		@Override
		public void failedWithStatus(ApiRequest request, StatusLine statusLine)
		{
			// Passes code and reason joined by a space, such as "503 Service Unavailable".
			fail(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
		}
		
		private void fail(Exception e)
		{
			end();
			for (DownloadListener listener : listeners())
			{
				listener.onDownloadError(item, e);
			}
		}
		
		private void fail(String error)
		{
			end();
			for (DownloadListener listener : listeners())
			{
				listener.onDownloadError(item, error);
			}
		}
		
		/**
		 * Downloads the movie file into fileDirectory, continuing a partial file with a Range
		 * request.
		 */
		@Override
		public void run()
		{
			try
			{
				// Waits for the replaced download's thread to stop writing before this one opens a
				// file.
				if (previous != null && previous.thread != null)
				{
					previous.thread.join();
				}
				
				File movieFile = new File(fileDirectory, folderName + item.movieId);
				movieFile.getParentFile().mkdirs();
				// An existing partial file of 4,000,000 bytes makes start 4,000,000, and the
				// header becomes "bytes=4000000-".
				long start = movieFile.exists() ? movieFile.length() : 0;
				
				HttpURLConnection connection = (HttpURLConnection) new URL(movieUrl).openConnection();
				connection.setConnectTimeout(Constants.NETWORK_TIMEOUT);
				connection.setReadTimeout(Constants.NETWORK_TIMEOUT);
				if (start > 0)
				{
					connection.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int status = connection.getResponseCode();
				// 206 means the server sent only the rest; a 200 sends the whole file, so start
				// drops to 0 and the file is overwritten rather than appended.
				boolean resumed = status == HttpURLConnection.HTTP_PARTIAL;
				if (status != HttpURLConnection.HTTP_OK && !resumed)
				{
					fail(status + " " + connection.getResponseMessage());
					return;
				}
				if (!resumed)
				{
					start = 0;
				}
				item.downloadedSize = start;
				item.totalSize = start + connection.getContentLengthLong();
				// Compares references, so only the external root object itself counts as the SD
				// card.
				item.downloadLocation = fileDirectory == externalDirectory ? EXTERNAL_DIRECTORY : INTERNAL_DIRECTORY;
				for (DownloadListener listener : listeners())
				{
					if (resumed)
						listener.onDownloadResumed(item);
					else
						listener.onDownloadStarted(item);
				}
				
				InputStream in = connection.getInputStream();
				FileOutputStream out = new FileOutputStream(movieFile, resumed);
				byte[] buffer = new byte[16 * 1024];
				long began = System.currentTimeMillis();
				int shownProgress = getProgressForMovie(item.movieId);
				// Reads 16 KiB chunks until end of stream or cancellation. Listeners are told only
				// when the whole percent changes, not on every chunk.
				for (int read = in.read(buffer); read != -1 && !cancelled; read = in.read(buffer))
				{
					out.write(buffer, 0, read);
					item.downloadedSize += read;
					int progress = getProgressForMovie(item.movieId);
					if (progress != shownProgress)
					{
						shownProgress = progress;
						// Rate uses only bytes from this session, not those already on disk before
						// resuming.
						String timeLeft = getTimeLeft(item.downloadedSize - start, System.currentTimeMillis() - began, item.totalSize - item.downloadedSize);
						for (DownloadListener listener : listeners())
						{
							listener.onDownloadUpdated(item, timeLeft);
						}
					}
				}
				out.close();
				in.close();
				connection.disconnect();
				
				// Streams are closed before this check, so the partial file is complete up to the
				// last chunk written.
				if (cancelled)
				{
					stopCancelled();
					return;
				}
				
				// Saved before the report is sent so the finished size persists even if the later
				// requests fail.
				saveDownloadData();
				send(new ReportMovieDownloadedRequest(apiKey, sessionId, item.movieId));
				boolean hasLicense = DataManager.getLicense(context, item.movieId) != null;
				// With a licence already held the task ends here; otherwise it stays active until
				// the licence chain ends it.
				if (hasLicense)
				{
					end();
				}
				for (DownloadListener listener : listeners())
				{
					listener.onDownloadFinished(item, hasLicense);
				}
				if (!hasLicense)
				{
					requestLicense();
				}
			}
			catch (Exception e)
			{
				fail(e);
			}
		}
	}
	
	/**
	 * Snapshot so listeners can register or unregister during a callback without disturbing the
	 * loop.
	 */
	private static List<DownloadListener> listeners()
	{
		return new ArrayList<DownloadListener>(downloadListeners);
	}
	
	/**
	 * Time left at the rate so far, as "h:mm:ss"; "--:--" before any rate is known.
	 */
	static String getTimeLeft(long bytesRead, long millis, long bytesLeft)
	{
		if (bytesRead <= 0 || millis <= 0)
		{
			return "--:--";
		}
		// Multiplies before dividing to keep precision. With 10,000,000 bytes read in 20,000 ms
		// and 50,000,000 left, this gives 100 seconds, formatted as "0:01:40".
		long seconds = bytesLeft * millis / bytesRead / 1000;
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
	
	private BroadcastReceiver externalListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A mount re-runs the SD card checks; any other action clears externalDirectory but
			// leaves fileDirectory unchanged.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
			{
				checkExternal();
			}
			else
			{
				externalDirectory = null;
			}
		}
		
	};
}
