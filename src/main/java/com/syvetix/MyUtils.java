/*
 * Static helpers shared by the whole app, all reached through fields and methods on one class.
 * init keeps the first context it gets, fills the version fields, debug flag, device name and file
 * path from the package and settings, then creates the Platform; until then getContext returns
 * null, so the preference getters return their defaults and the preference setters do nothing. All
 * preference helpers read and write one SharedPreferences file named "SyveTix". The alert methods
 * post to m_handler and share m_pendingAlert, so only one dialog is shown at a time. The byte and
 * IP helpers store ints low byte first.
 */
package com.syvetix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.ArrayMap;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

// Static global utils
//
public class MyUtils
{
	/**
	 * Parent for every dialog and for the view intents started here; alert and alertPlus return at
	 * once while it is null, while dpToPx and openHelpUrl read it without a check.
	 */
	public static MainActivity m_activity;
	public static int    m_portVersion;
	public static String m_versionName = "";
	public static int    m_versionCode;
	public static boolean m_debug;
	public static String m_instanceId = "";
	public static String m_deviceName = "";
	public static boolean m_androidMarket;
	public static Platform m_platform;
	public static boolean m_isServer;
	public static String m_filePath = "";

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class; alerts
	 * are posted here so their dialogs are built on that thread.
	 */
	public static Handler m_handler = new Handler();

	public static String log = "";

	public static Context m_appContext = null;

	public static boolean m_logTraffics = false;

	public static String m_userAgent = "";

	public static int m_localIp = 0;

	private static boolean m_testingInternet = false;

	public static Context getContext()
	{
		return m_appContext;
	}

	/**
	 * On API 26 and up the intent goes to Android80's startForegroundService; on older levels it
	 * is started as a plain service through the app context.
	 */
	public static void startService(Class<?> serviceClass)
	{
		Context context = getContext();
		final Intent mainServiceIntent = new Intent(context, serviceClass);
		if (isAndroid80())
		{
			new Android80().startForegroundService(mainServiceIntent);
		}
		else
		{
			context.startService(mainServiceIntent);
		}
	}

	static private Toast m_toast = null;

	static public WifiManager getWifiManager()
	{
		return (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The first context passed in is kept and later ones are ignored. The block below runs only
	 * while m_versionCode is 0, so if the package lookup fails before the version is read, the
	 * next call runs it again and creates another Platform.
	 */
	public static void init(Context context)
	{
		if (m_appContext == null)
		{
			m_appContext = context;
		}

		if (m_versionCode == 0)
		{
			m_debug = false;

			PackageManager packageManager = m_appContext.getPackageManager();
			try
			{
				// Any failure here skips the rest of the try block, leaving the version, device
				// name and file path at their defaults.
				PackageInfo packageInfo = packageManager.getPackageInfo("com.syvetix", 0);
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0)
				{
					m_debug = true;
				}
				m_versionCode = packageInfo.versionCode;
				m_versionName = packageInfo.versionName;
				m_deviceName = Build.MODEL;

				// The trailing slash lets callers append a file name directly.
				m_filePath = context.getFilesDir().getAbsolutePath();
				m_filePath += "/";

				// The device name comes from the global device_name setting first, then the secure
				// bluetooth_name, and falls back to Build.MODEL when both are null or empty.
				String checkDeviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
				if ((checkDeviceName == null)||(checkDeviceName.isEmpty()))
				{
					checkDeviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
				}
				if ((checkDeviceName != null)&&(!checkDeviceName.isEmpty()))
				{
					m_deviceName = checkDeviceName;
				}
			}
			catch (Exception ignore)
			{
			}

			// Created even when the lookup above threw.
			m_platform = new Platform();
			m_platform.platformInit();
		}
	}

	public static void trace(String message)
	{
		if (m_debug)
		{
			android.util.Log.i("SyveTix", message);
		}
	}

	public static void trace(String message, int param)
	{
		trace(message);
	}

	public static void message(String message)
	{
		trace(message);
	}

	/**
	 * Logs and shows a dialog when the "debug" preference is exactly "ID", or otherwise only in a
	 * debuggable build.
	 */
	public static void error(String message)
	{
		if (getStringPref("debug",false).equals("ID"))
		{
			trace(message);
			alert(message);
		}
		else if (m_debug)
		{
			trace(message);
			alert(message);
		}
	}

	/**
	 * A short buzz is 20 ms and a long one 250 ms. Unlike debugCodeContains, the SILENT check here
	 * is a case-sensitive substring test on the whole debug code, and any vibrator failure is
	 * swallowed.
	 */
	public static void vibrate(boolean shortTime)
	{
		int millis = (shortTime) ? 20 : 250;
		if (getStringPref("pref_debug_code").contains("SILENT") == false)
		{
			try
			{
				Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
				// API 26 and up needs a VibrationEffect; older levels use the millisecond
				// overload.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
					v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
				else
					v.vibrate(millis);
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25
	 * + 0.5 = 26.75, which becomes 26.
	 */
	public static int dpToPx(int dp)
	{
	    float density = m_activity.getResources().getDisplayMetrics().density;
	    return (int)(dp * density + 0.5f);
	}

	/**
	 * Checked only in debuggable builds; a failure goes through error, so it also shows a dialog.
	 */
	public static void assertion(boolean test, String message)
	{
		if (m_debug)
		{
			if (!test) error("ASSERT failure:" + message);
		}
	}

	/**
	 * Set on the handler thread when a dialog is shown and cleared only by its dismiss listener;
	 * any alert that arrives while it is set is dropped, not queued.
	 */
	public static Dialog m_pendingAlert;
	/**
	 * dismiss fires the listener that nulls m_pendingAlert, so the field is not cleared here
	 * directly.
	 */
	public static void cancelAlertIfAny()
	{
		if (m_pendingAlert!=null) {
			m_pendingAlert.dismiss();
		}
	}

	public static void alert(String msg)
	{
		alert(msg, null);
	}

	/**
	 * May be called from any thread because the dialog is built inside the posted runnable;
	 * m_activity is checked at call time and read again when the runnable runs.
	 */
	public static void alert(final String msg, final Runnable okHandler)
	{
		if (m_activity == null) return;
		m_handler.post(new Runnable()
		{
			public void run()
			{
				// Checked inside the runnable because several alerts can be posted before the
				// first one is shown.
				if (m_pendingAlert!=null) {
					trace("alert still displayed, dropping: " + msg);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
  
				builder.setMessage(msg);

				if (okHandler==null) {
					builder.setPositiveButton("OK", null);
				} else {
  					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							// Posting okHandler makes it run after the click callback has
							// returned.
							MyUtils.m_handler.post(okHandler);
						}
					});
				}

				m_pendingAlert = builder.create();
				m_pendingAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface)
					{
						m_pendingAlert = null;
					}
				});

				m_pendingAlert.show();
			}
		});
	}

	public static void releaseAlert(String msg)
	{
		alert(msg);
	}

	/**
	 * The positive button uses okay or "OK" and opens postMsgUrl in a viewer when that URL is
	 * non-empty. A negative button is added only for a non-empty close label. This method shares
	 * m_pendingAlert with alert, so either kind drops the other while one is showing.
	 */
	public static void alertPlus(final String msg,
		final String postMsgUrl,
		final String okay,
		final String close)
	{
		if (m_activity == null) return;
		m_handler.post(new Runnable()
		{
			public void run()
			{
				if (m_pendingAlert!=null) {
					trace("pending alert, dropping:" + msg);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
  
				builder.setMessage(msg);
  				builder.setPositiveButton((okay==null) ? "OK" : okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if ((postMsgUrl!=null) && (postMsgUrl.length()>0))
						{
							Uri uri = Uri.parse(postMsgUrl);
							m_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					}
				});
				if ((close!=null) && (close.length()>0)) {
					builder.setNegativeButton(close, null);
				}

				m_pendingAlert = builder.create();
				m_pendingAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
							m_pendingAlert = null;
					}
				});

				m_pendingAlert.show();
			}
		});
	}

	public static boolean isChromeOS()
	{
		PackageManager packageManager = getContext().getPackageManager();
		if (packageManager.hasSystemFeature("org.chromium.arc.device_management")) {
			return true;
		}
		return false;
	}

	/**
	 * Each isAndroidNN check compares getApiLevel with a named SDK constant, so it is true on that
	 * release and every later one.
	 */
	static public boolean isAndroid90()
	{
		return getApiLevel() >= Build.VERSION_CODES.P;
	}

	static public boolean isAndroid80()
	{
		return getApiLevel() >= Build.VERSION_CODES.O;
	}

	static public boolean isAndroid50()
	{
		return getApiLevel() >= Build.VERSION_CODES.LOLLIPOP;
	}

	static public boolean isAndroid60()
	{
		return getApiLevel() >= Build.VERSION_CODES.M;
	}

	static public boolean isAndroid40()
	{
		return getApiLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	static public boolean isAndroid41()
	{
		return getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN;
	}

	static public boolean isAndroid44()
	{
		return getApiLevel() >= Build.VERSION_CODES.KITKAT;
	}

	static public boolean isAndroid23()
	{
		return getApiLevel() >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * The app's version code is appended as the ver query parameter; helpPage is inserted
	 * unencoded. Any exception, including a null m_activity or no app to open the link, is
	 * swallowed.
	 */
	public static void openHelpUrl(String helpPage)
	{
		try
		{
			Uri uri = Uri.parse("http://vendor.example/help/" + helpPage + "?ver=" + m_versionCode);
			m_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception ignore) { }
	}

	/**
	 * Returns "" when there is no context yet or the key is missing.
	 */
	public static String getStringPref(String pref, boolean isSvir)
	{
		Context ctx = getContext();
		if (ctx==null) return "";
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);

		return sharedPref.getString(pref,"");
	}

	/**
	 * A null value is stored as "", so a later read cannot tell it from an empty string.
	 */
	public static void setStringPref(String pref, String val, boolean isSvir)
	{
		Context ctx = getContext();
		if (ctx==null) return;
		if (val==null) val="";
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(pref, val);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static int getIntPref(String pref)
	{
		return getIntPref(pref, 0);
	}

	public static int getIntPref(String pref, int defaultVal)
	{
		Context ctx = getContext();
		if (ctx==null) return defaultVal;
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);

		return sharedPref.getInt(pref,defaultVal);
	}

	public static void setIntPref(String pref, int val)
	{
		Context ctx = getContext();
		if (ctx==null) return;
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(pref, val);
		editor.commit();
	}

	public static boolean getBoolPref(String pref)
	{
		Context ctx = getContext();
		if (ctx==null) return false;
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);

		return sharedPref.getBoolean(pref,false);
	}

	/**
	 * Saving pref_is_server also updates m_isServer, keeping the in-memory flag in step with the
	 * stored value.
	 */
	public static void setBoolPref(String pref, boolean val)
	{
		Context ctx = getContext();
		if (ctx==null) return;
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(pref, val);
  		editor.commit();

		if (pref.equals("pref_is_server"))
		{
  			MyUtils.m_isServer = val;
		}
	}

	/**
	 * Uses decimal units and truncates rather than rounds: 999 gives "999", 1,500 gives "1K",
	 * 1,050,000 gives "1.05M", 12,345,678 gives "12.3M" and 150,000,000 gives "150M". Negative
	 * values fall into the first branch.
	 */
	public static String formatBytes(int totalBytes)
	{
		String pieces = "";
		if (totalBytes < 1000)
		{
			pieces = (totalBytes + "");
		}
		else if (totalBytes < (1000*1000))
		{
			int kilobytes = totalBytes/1000;
			pieces = (kilobytes + "") + "K";
		}
		else if (totalBytes < (10*1000*1000))
		{
			// Hundredths under 10 get a leading zero, so 5 prints as ".05" rather than ".5".
			int hundredths = totalBytes % (1000*1000) / 10000;
			pieces = (totalBytes/(1000*1000)) + (hundredths<10 ? ".0":".") + hundredths + "M";
			// 1.01M or 1.15M
		}
		else if (totalBytes < (100*1000*1000))
		{
			int tenths = totalBytes % (1000*1000) / (100*1000);
			pieces = (totalBytes/(1000*1000)) + "." + tenths + "M";
			// 12.3M
		}
		else
		{
			pieces = (totalBytes/(1000*1000)) + "M";
			// 121M
		}

		return pieces;
	}

	/**
	 * Standard Base64 with +, = and / swapped for -, _ and . so the result can sit in a URL; the
	 * input is returned unchanged if encoding throws.
	 */
	public static String base_url_encode(String data)
	{
		try
		{
			data = MyBase64.encode(data.getBytes());
			data = data.replace('+', '-');
			data = data.replace('=', '_');
			data = data.replace('/', '.');
		} catch (Exception ignore) { }
		return data;
	}
	/**
	 * Reverses the substitutions made by base_url_encode; on any decoding failure the input string
	 * is returned as is.
	 */
	public static String base_url_decode_to_str(String str)
	{
		try
		{
			String b64 = str.replace('-','+');
			b64 = b64.replace('_','=');
			b64 = b64.replace('.','/');
			byte[] d = MyBase64.decode(b64);
			return new String(d);
		}
		catch (Exception e) { }
		return str;
	}

	/**
	 * getLaunchIntentForPackage gives null for a package without a launcher activity; the
	 * resulting exception is caught, so nothing is launched.
	 */
	public static void launchApp(String pkgName)
	{
		try
		{
			PackageManager manager = getContext().getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(pkgName);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getContext().startActivity(i);
		}
		catch (Exception e) { }
	}

	/**
	 * Errors come back as strings starting with "err=" instead of exceptions. Only one read of up
	 * to 2048 bytes is made, so a longer body, or one that arrives in pieces, is cut at the first
	 * chunk.
	 */
	public static String getSslUrl(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			URL urlAddr = new URL(url);
			connection = (HttpURLConnection)urlAddr.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.addRequestProperty("Connection", "close");
			connection.setDoInput(true);
			connection.setDoOutput(false);

			InputStream is = connection.getInputStream();
			byte[] buf = new byte[2048];
			int len = is.read(buf);
			if (len > 0)
			{
				return new String(buf, 0, len);
			}
			else
			{
				return "err=Server connection response failed.";
			}
		}
		catch (Exception e)
		{
			return "err=Internet error.";
		}
		finally
		{
			if (connection!=null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Whole days since the Unix epoch in UTC; 86400*1000 = 86,400,000 fits in an int.
	 */
	public static int getDate()
	{
		return (int)(System.currentTimeMillis()/(86400*1000));
	}

	/**
	 * Splits on &; a pair is kept only if '=' appears after its first character, and only the
	 * value is URL-decoded. A later duplicate key overwrites the earlier one: "a=1&=x&b&a=2" gives
	 * {a=2}.
	 */
	public static ArrayMap<String,String> parseQuery(String uri)
	{
		ArrayMap<String,String> q = new ArrayMap<String,String> ();

		String[] things = uri.split("&");
		for (int i=0; i<things.length; i++)
		{
			String thing = things[i];
			int idx = thing.indexOf('=');
			if (idx > 0)
			{
				q.put(thing.substring(0, idx), URLDecoder.decode(thing.substring(idx+1)));
			}
		}
		return q;
	}

	/**
	 * A network that is still connecting counts as online; any exception counts as offline.
	 */
	public static boolean isOnline()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null)
			{
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if ((ni != null) && ni.isConnectedOrConnecting())
				{
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}

	/**
	 * For "DIRECT-ab-Pixel-PdaNet", skipping nine characters gives "-Pixel-PdaNet", dropping the
	 * dash gives "Pixel-PdaNet", and the case-insensitive suffix match leaves "Pixel". Null input
	 * and names without the DIRECT- prefix give "".
	 */
	public static String phoneNameFromDirectSsid(String ssid)
	{
		if (ssid==null) return "";
		if (ssid.startsWith("DIRECT-")==false)
		{
			return "";
		}

		// Skip the "DIRECT-xy" prefix and strip a trailing "-PdaNet"
		String model = ssid.substring(9);
		if (model.startsWith("-")) model = model.substring(1);
		// The suffix check runs on model itself, so a model shorter than the suffix is kept whole.
		if (model.regionMatches(true, model.length()-7, "-PdaNet", 0, 7))
		{
			model = model.substring(0, model.length()-7);
		}
		return model;
	}

	/**
	 * Falls back to the DONUT level if reading SDK_INT throws.
	 */
	public static int getApiLevel()
	{
		int sdk = Build.VERSION_CODES.DONUT;

		try { sdk = Build.VERSION.SDK_INT; } catch (Exception ignore) { }
		return sdk;
	}

	public static void memcpy(byte[] out, byte[] in, int length)
	{
		memcpy(out, 0, in, 0, length);
	}

	/**
	 * The C-style argument order is destination first. length is clamped to the space left in out,
	 * and arraycopy failures are swallowed.
	 */
	public static void memcpy(byte[] out, int outOffset, byte[] in, int inOffset, int length)
	{
		if (length==0) return;

		int available = (out.length-outOffset);
		if (length > available)
		{
			length = available;
		}

		try { System.arraycopy(in, inOffset, out, outOffset, length); } catch (Exception e) { }
	}

	// Find a string in a byte array of a certain length
	public static int memfind(byte[] src, int srcLen, String str)
	{
		// With the ASCII charset each byte decodes to one char, so the returned index is also the
		// byte offset; -1 means not found or failure.
		try { return new String(src, 0, srcLen, "ascii").indexOf(str); } catch (Exception e) { }
		return -1;
	}

	/**
	 * Java bytes are signed, so 0x80 (-128) orders below 0x01; the sign of the first differing
	 * byte decides the result.
	 */
	public static int memcmp(byte[] a, byte[] b, int length)
	{
		for(int i=0; i<length; i++)
		{
			if (a[i] > b[i]) return 1;
			if (a[i] < b[i]) return -1;
		}
		return 0;
	}

	public static void zeroMemory(byte[] buf)
	{
		java.util.Arrays.fill(buf, (byte)0);
	}

	/**
	 * Writes num low byte first: 0x12345678 is stored as 78 56 34 12 starting at idx.
	 */
	public static void copyDword(byte[] args, int idx, int num)
	{
		args[idx+0] = (byte)(num & 0xFF);
		args[idx+1] = (byte)((num >> 8) & 0xFF);
		args[idx+2] = (byte)((num >> 16) & 0xFF);
		args[idx+3] = (byte)((num >> 24));
	}

	public static void copyWord(byte[] args, int idx, int num)
	{
		args[idx+0] = (byte)(num & 0xFF);
		args[idx+1] = (byte)((num >> 8) & 0xFF);
	}

	/**
	 * Reads bytes 0 to 3 only, the inverse of copyDword at index 0.
	 */
	public static int readDword(byte[] args)
	{
		return (args[3]&0xFF)<<24 | ((args[2]&0xFF)<<16) | ((args[1]&0xFF)<<8) | (args[0]&0xFF);
	}

	/**
	 * The previous toast is cancelled first so toasts do not stack; a null string only cancels.
	 */
	public static void showToast(final String str, boolean longToast)
	{
		Context ctx = getContext();
		if (ctx==null) return;

		int time = (longToast) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		if (m_toast!=null)
		{
			m_toast.cancel();
			m_toast = null;
		}
		if (str == null) return;
		try
		{
			m_toast = Toast.makeText(ctx, str, time);
			m_toast.show();
		} catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Matches whole "_"-separated tokens ignoring case: a code of "silent_log" matches "SILENT",
	 * but "SILENTLOG" does not.
	 */
	public static boolean debugCodeContains(String sub)
	{
		String parts[] = getStringPref("pref_debug_code").split("_");
		for (int i=0; i<parts.length; i++)
		{
			String p = parts[i];
			if (p.equalsIgnoreCase(sub)) return true;
		}
		return false;
	}

	public static String getStringPref(String pref)
	{
		Context ctx = getContext();
		if (ctx == null) return "";
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
		return sharedPref.getString(pref,"");
	}

	public static void setStringPref(String pref, String val)
	{
		Context ctx = getContext();
		if (ctx==null) return;
		SharedPreferences sharedPref = ctx.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(pref, val);
		editor.commit();
	}

	public static String prefix(String data, int max)
	{
		if (max >= data.length()) return data;
		return data.substring(0, max);
	}

	/**
	 * getByName may do a DNS lookup for a host name. Empty input or a failed lookup gives 0, and a
	 * 16-byte IPv6 address gives its first four bytes.
	 */
	public static int stringToIp(String str)
	{
		if (str.length()==0) return 0;
		InetAddress a = null;
		try { a = InetAddress.getByName(str); } catch (Exception e2) { }
		if (a!=null)
		{
			byte[] b = a.getAddress();
			return bytesToIp(b);
		}
		return 0;
	}

	public static String ipToString(int ip)
	{
		int b0 = (ip & 0xFF);
		int b1 = (ip >> 8) & 0xFF;
		int b2 = (ip >> 16) & 0xFF;
		int b3 = (ip >> 24) & 0xFF;
		return b0+"."+b1+"."+b2+"."+b3;
	}

	public static int bytesToIp(byte[] bytes)
	{
		if (bytes.length < 4) return 0;
		return (bytes[3]&0xFF)<<24 | ((bytes[2]&0xFF)<<16) | ((bytes[1]&0xFF)<<8) | (bytes[0]&0xFF);
	}

	public static void disconnectWifi()
	{
		WifiManager wman = MyUtils.getWifiManager();
		if (wman == null) return;
		WifiInfo winfo = wman.getConnectionInfo();
		if (winfo == null) return;
		String myssid = winfo.getSSID();
		if (myssid == null) return;
		myssid = myssid.replace("\"", "");
		// Acts only when the current network is the one saved in session_found_ssid; any other
		// Wi-Fi is left connected. The quotes Android adds around the SSID, here and in the saved
		// configurations, are stripped before comparing.
		if (myssid.equals(MyUtils.getStringPref("session_found_ssid")) == false)
		{
			return;
		}

		// Only the first saved configuration whose SSID matches is disabled and removed before
		// disconnecting.
		List<WifiConfiguration>list= wman.getConfiguredNetworks();
		if (list != null)
		{
			for(WifiConfiguration i : list)
			{
				if ((i.SSID != null) && (i.SSID.replace("\"", "").equals(myssid)))
				{
					trace("disabling ssid");
					wman.disableNetwork(i.networkId);
					wman.removeNetwork(i.networkId);
					break;
				}
			}
		}

		wman.disconnect();
	}

	public static boolean isPrivateIp(int ip)
	{
		// With the layout from bytesToIp, the low byte is the first octet.
		int first = ip & 0xFF;
		int second = (ip >> 8) & 0xFF;
		if (first == 10) return true;
		if ((first == 172) && (second < 32) && (second >= 16)) return true;
		if ((first == 192) && (second == 168)) return true;
		if ((first == 169) && (second == 254)) return true;
		return false;
	}

	/**
	 * The inverse of bytesToIp: the low byte of ip goes to index 0.
	 */
	public static byte[] ipToBytes(int ip)
	{
		byte[] b = new byte[4];
		b[0] = (byte)(ip & 0xFF);
		b[1] = (byte)((ip >> 8) & 0xFF);
		b[2] = (byte)((ip >> 16) & 0xFF);
		b[3] = (byte)((ip >> 24) & 0xFF);
		return b;
	}

	/**
	 * The int cast keeps the low 32 bits, so the sum wraps: add(-1, 1), which is 0xFFFFFFFF plus
	 * 1, gives 0.
	 */
	public static int add(int a, int b)
	{
		return (int)((a & 0xFFFFFFFFL) + (b & 0xFFFFFFFFL));
	}

	/**
	 * Also wraps through the low 32 bits: minus(0, 1) gives -1, which is 0xFFFFFFFF.
	 */
	public static int minus(int a, int b)
	{
		return (int)((a & 0xFFFFFFFFL) - (b & 0xFFFFFFFFL));
	}

	// Convert network byte order to "us"
	public static int ntohl(int v)
	{
		// Reverses all four bytes: 0x11223344 becomes 0x44332211.
		return v << 24 | ((v >> 24) & 0xFF | (v >> 8) & 0xFF00 | (v << 8) & 0xFF0000);
	}

	public static int ntohs(int i)
	{
		// Swaps the low two bytes and drops any higher bits: 0x1234 becomes 0x3412.
		return ((i & 0xFF) << 8) + ((i & 0xFF00) >> 8);
	}

	public static int htonl(int v)
	{
		// Does the same byte reversal as ntohl, so applying it twice restores the input.
		return v << 24 | ((v >> 24) & 0xFF | (v >> 8) & 0xFF00 | (v << 8) & 0xFF0000);
	}

	public static int htons(int i)
	{
		return ((i & 0xFF) << 8) + ((i & 0xFF00) >> 8);
	}
}
