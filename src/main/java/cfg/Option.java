/*
 * Keeps two user settings, hint color and vibration, in static fields backed by private shared
 * preferences and, when the SD card is available, by a serialized OptionOnSD copy in a hidden
 * directory. init loads once: values come from the file copy when load returns one, otherwise from
 * preferences with defaults. Each setter updates the static field and commits preferences,
 * throwing if the commit fails. It then updates and saves the file copy, loading it first if
 * needed. Getters call init and prefer the file copy's value, and every public method of Option is
 * synchronized on the class.
 */
package cfg;

import android.content.Context;
import android.content.SharedPreferences;

import helper.Constants;
import helper.Global;
import helper.L;
import helper.PuzzleConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public final class Option
{
	public static final int GAME_MODE_PROGRESS = 0;
	public static final int GAME_MODE_CASUAL = 1;
	public static final int GAME_MODE_HOT_SEAT = 2;
	public static final int GAME_MODE_MY_PUZZLE = 3;

	public static final int HINT_COLOR_DISABLE = 0xffffffff;

	public static final int HINT_COLOR_DEFAULT = 0xff000000;

	private static final boolean VIBRATION_DEFAULT = true;

	private static final String PREF_FILE_OPTION = "pref_file_option";
	private static final String PREF_KEY_OPTION_HINT_COLOR = "PREF_KEY_OPTION_HINT_COLOR";
	private static final String PREF_KEY_OPTION_VIBRATION = "PREF_KEY_OPTION_VIBRATION";

	private static OptionOnSD s_hOptionOnSD;
	private static int s_iHintColor;
	private static boolean s_bVibration;
	/**
	 * Set after the first init, so later calls skip loading and do not reread preferences changed
	 * elsewhere.
	 */
	private static boolean s_bInit = false;

	public static synchronized void init(final Context hContext)
	{
		if (!s_bInit)
		{
			s_hOptionOnSD = OptionOnSD.load(hContext);

			if (s_hOptionOnSD == null)
			{
				// Preferences are the fallback when no file copy loads, with the defaults used for
				// absent keys.
				final SharedPreferences hPref = hContext.getSharedPreferences(PREF_FILE_OPTION, Context.MODE_PRIVATE);

				// hint
				s_iHintColor = hPref.getInt(PREF_KEY_OPTION_HINT_COLOR, HINT_COLOR_DEFAULT);

				// vibration
				s_bVibration = hPref.getBoolean(PREF_KEY_OPTION_VIBRATION, VIBRATION_DEFAULT);
			}
			else
			{
				s_iHintColor = s_hOptionOnSD.getHintColor(hContext);

				s_bVibration = s_hOptionOnSD.getVibration(hContext);
			}

			s_bInit = true;
		}
	}

	// hint
	public static synchronized void setHintColor(final Context hContext, final int iHintColor)
	{
		s_iHintColor = iHintColor;

		final SharedPreferences hPref = hContext.getSharedPreferences(PREF_FILE_OPTION, Context.MODE_PRIVATE);

		// commit is synchronous and returns false on failure, which becomes an exception before
		// the file copy is touched.
		if (!hPref.edit().putInt(PREF_KEY_OPTION_HINT_COLOR, s_iHintColor).commit())
		{
			throw new RuntimeException("Unable to save hint");
		}

		// The file copy may be missing if init ran without an SD card. Loading here picks up a
		// card available later, and a freshly created copy is written by the save inside its
		// setter.
		if (s_hOptionOnSD == null)
		{
			s_hOptionOnSD = OptionOnSD.load(hContext);
		}

		if (s_hOptionOnSD != null)
		{
			s_hOptionOnSD.setHintColor(hContext, iHintColor);
		}
	}

	public static synchronized int getHintColor(final Context hContext)
	{
		init(hContext);

		// The file copy takes precedence over the static field when present.
		return s_hOptionOnSD != null ? s_hOptionOnSD.getHintColor(hContext) : s_iHintColor;
	}

	// vibration
	public static synchronized void setVibration(final Context hContext, final boolean bVibration)
	{
		s_bVibration = bVibration;

		final SharedPreferences hPref = hContext.getSharedPreferences(PREF_FILE_OPTION, Context.MODE_PRIVATE);

		if (!hPref.edit().putBoolean(PREF_KEY_OPTION_VIBRATION, s_bVibration).commit())
		{
			throw new RuntimeException("Unable to save vibration");
		}

		if (s_hOptionOnSD == null)
		{
			s_hOptionOnSD = OptionOnSD.load(hContext);
		}

		if (s_hOptionOnSD != null)
		{
			s_hOptionOnSD.setVibration(hContext, bVibration);
		}
	}

	public static synchronized boolean getVibration(final Context hContext)
	{
		init(hContext);

		return s_hOptionOnSD != null ? s_hOptionOnSD.getVibration(hContext) : s_bVibration;
	}

	private static final class OptionOnSD implements Serializable
	{
		private int m_iHintColor = HINT_COLOR_DEFAULT;
		private boolean m_bVibration = VIBRATION_DEFAULT;

		/**
		 * Fixed so files written by this class keep deserializing while its fields stay
		 * compatible.
		 */
		private static final long serialVersionUID = 321895037021576530L;

		private static final transient int BUFFER_SIZE = 8192;
		private static final transient String OPTION_FILE_NAME = "option.dat";

		private OptionOnSD()
		{
		}

		private synchronized static File getRootDirHidden()
		{
			final File hDir = new File(PuzzleConfig.ROOT_DIR_HIDDEN);

			// Created on every access so both load and save can work inside the directory.
			hDir.mkdirs();

			return hDir;
		}

		public synchronized static OptionOnSD load(final Context hContext)
		{
			OptionOnSD hOptionOnSD = null;

			// Returns null without an SD card, so callers fall back to the static fields and
			// preferences.
			if (Global.isSDCardAvailable())
			{
				if (Constants.debug())
				{
					L.v("Load option from disc");
				}

				final File hDir = getRootDirHidden();

				final File hFile = new File(hDir, OPTION_FILE_NAME);

				if (!hFile.exists())
				{
					if (Constants.debug())
					{
						L.v("Option file not exists, create new one");
					}

					// A missing file yields a copy seeded from preferences. It is written to disc
					// only once a setter calls save.
					hOptionOnSD = new OptionOnSD();

					// Start from the options saved in the preferences
					final SharedPreferences hPref = hContext.getSharedPreferences(PREF_FILE_OPTION, Context.MODE_PRIVATE);
					hOptionOnSD.m_iHintColor = hPref.getInt(PREF_KEY_OPTION_HINT_COLOR, HINT_COLOR_DEFAULT);
					hOptionOnSD.m_bVibration = hPref.getBoolean(PREF_KEY_OPTION_VIBRATION, VIBRATION_DEFAULT);
				}
				else
				{
					ObjectInputStream hInput = null;
					FileInputStream hFileInput = null;

					try
					{
						hFileInput = new FileInputStream(hFile);

						hInput = new ObjectInputStream(new BufferedInputStream(hFileInput, BUFFER_SIZE))
						{
							@Override
							protected Class<?> resolveClass(final ObjectStreamClass hDesc) throws IOException, ClassNotFoundException
							{
								// Only the OptionOnSD class descriptor is accepted. A stream
								// naming any other class fails with ClassNotFoundException, which
								// deletes the file below and falls back to defaults.
								if (!OptionOnSD.class.getName().equals(hDesc.getName()))
								{
									throw new ClassNotFoundException(hDesc.getName());
								}

								return super.resolveClass(hDesc);
							}
						};

						hOptionOnSD = (OptionOnSD) hInput.readObject();
					}
					catch (ClassCastException ex)
					{
						if (Constants.debug())
						{
							ex.printStackTrace();
						}

						// Old option
						hFile.delete();

						hOptionOnSD = new OptionOnSD();
					}
					catch (ClassNotFoundException ex)
					{
						if (Constants.debug())
						{
							ex.printStackTrace();
						}

						// Old option
						hFile.delete();

						hOptionOnSD = new OptionOnSD();
					}
					catch (Exception ex)
					{
						// Other read failures throw when Constants.debug() is true. Otherwise the
						// result stays null and callers use the static values.
						if (Constants.debug())
						{
							throw new RuntimeException(ex);
						}
					}
					finally
					{
						Global.closeInputStream(hInput);
						Global.closeInputStream(hFileInput);
					}
				}
			}

			return hOptionOnSD;
		}

		private void save()
		{
			if (Global.isSDCardAvailable())
			{
				if (Constants.debug())
				{
					L.v("Save option to disc");
				}

				final File hDir = getRootDirHidden();

				// Writing to a .tmp file and renaming it afterwards means option.dat is only
				// replaced once writeObject has returned.
				final File hFileTmp = new File(hDir, OPTION_FILE_NAME + ".tmp");

				ObjectOutputStream hOut = null;
				FileOutputStream hFileOut = null;

				try
				{
					hFileTmp.getParentFile().mkdirs();
					hFileTmp.createNewFile();

					hFileOut = new FileOutputStream(hFileTmp);
					hOut = new ObjectOutputStream(hFileOut);

					hOut.writeObject(this);

					hFileTmp.renameTo(new File(hDir, OPTION_FILE_NAME));
				}
				catch (Exception ex)
				{
					if (Constants.debug())
					{
						ex.printStackTrace();
					}
				}
				finally
				{
					Global.closeOutputStream(hOut);
					Global.closeOutputStream(hFileOut);
				}
			}
		}

		public synchronized void setHintColor(final Context hContext, final int iHintColor)
		{
			// Every change rewrites the whole file immediately, with no batching across calls.
			this.m_iHintColor = iHintColor;

			save();
		}

		public synchronized int getHintColor(final Context hContext)
		{
			return this.m_iHintColor;
		}

		public synchronized void setVibration(final Context hContext, final boolean bVibration)
		{
			this.m_bVibration = bVibration;

			save();
		}

		public synchronized boolean getVibration(final Context hContext)
		{
			return this.m_bVibration;
		}
	}
}
