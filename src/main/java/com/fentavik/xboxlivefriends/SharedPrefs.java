/*
 * Reads and writes single values in the app's default SharedPreferences, serialising every public
 * access on one static lock. Each put commits before returning. Each get returns the given default
 * when the key is absent. The int and long readers also accept values stored under another type,
 * converting them where they can.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {
	/**
	 * Shared by every put and get, so a read made through this class never interleaves with a
	 * write made through it.
	 */
	static final Object LOCK = new Object();

	public static void put(Context context, String key, boolean value) {
		synchronized (LOCK) {
			putValue(context, key, value);
		}
	}

	public static void put(Context context, String key, int value) {
		synchronized (LOCK) {
			putValue(context, key, value);
		}
	}

	public static void put(Context context, String key, long value) {
		synchronized (LOCK) {
			putValue(context, key, value);
		}
	}

	public static void put(Context context, String key, String value) {
		synchronized (LOCK) {
			putValue(context, key, value);
		}
	}

	private static void putValue(Context context, String key, boolean value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			e.putBoolean(key, value);
			// commit writes to storage on the calling thread while the lock is still held.
			e.commit();
		}
	}

	private static void putValue(Context context, String key, int value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			e.putInt(key, value);
			e.commit();
		}
	}

	private static void putValue(Context context, String key, long value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			e.putLong(key, value);
			e.commit();
		}
	}

	private static void putValue(Context context, String key, String value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			e.putString(key, value);
			e.commit();
		}
	}

	/**
	 * Any exception, such as a non-boolean stored under the key, is swallowed and the default is
	 * returned.
	 */
	public static boolean get(Context context, String key, boolean def) {
		synchronized (LOCK) {
			try {
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

				if (s != null) {
					if (s.contains(key))
						return s.getBoolean(key, def);
				}
			} catch (Exception e) {
			}

			return def;
		}
	}

	/**
	 * As with the boolean reader, a value of another type makes getString throw, and that is
	 * swallowed in favour of the default.
	 */
	public static String get(Context context, String key, String defaultString) {
		synchronized (LOCK) {
			String retVal = defaultString;
			try {
				SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

				if (s != null) {
					if (s.contains(key))
						return s.getString(key, defaultString);
				}
			} catch (Exception e) {
			}

			return retVal;
		}
	}

	/**
	 * Tries three stored forms in turn. First an int. Then a string, parsed, so 42 stored as text
	 * gives 42. Then a long narrowed to int, so 5000000000 gives 705032704. If all fail, the
	 * default is returned. Unlike the boolean and String readers, an exception from obtaining the
	 * preferences is not caught.
	 */
	public static int get(Context context, String key, int defaultInt) {
		synchronized (LOCK) {
			int retVal = defaultInt;
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
			if (s != null) {
				if (s.contains(key)) {
					try {
						retVal = s.getInt(key, defaultInt);
					} catch (Exception e1) {
						try {
							retVal = Integer.parseInt(s.getString(key, ""));
						} catch (Exception e2) {
							try {
								retVal = (int) s.getLong(key, defaultInt);
							} catch (Exception e3) {
								return defaultInt;
							}
						}
					}
				}
			}

			return retVal;
		}
	}

	/**
	 * Falls back from a stored long to a parsed string. If both fail, retVal still holds the
	 * default, so the default is returned. An int stored under the key makes both reads throw, so
	 * it too yields the default.
	 */
	public static long get(Context context, String key, long defaultLong) {
		synchronized (LOCK) {
			long retVal = defaultLong;
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
			if (s != null) {
				if (s.contains(key)) {
					try {
						retVal = s.getLong(key, defaultLong);
					} catch (Exception e2) {
						try {
							retVal = Long.parseLong(s.getString(key, ""));
						} catch (Exception e3) {
							return retVal;
						}
					}
				}
			}

			return retVal;
		}
	}
}
