// Stand-in for the platform's foundation Platform class, written from this program's calls.
package com.torvevia.foundation.platform;

import java.util.Locale;

/**
 * One of the known platforms, identified by its name: linux_x86, linux_x64, win32_x86, win64_x64
 * (both WindowsPlatform) and hpux_pa-risc. Each platform is a single instance, so platforms can
 * be compared with ==.
 */
public class Platform
{
	private static final Platform LINUX_X86 = new Platform("linux_x86", null);
	private static final Platform LINUX_X64 = new Platform("linux_x64", LINUX_X86);
	private static final Platform WIN32_X86 = new WindowsPlatform("win32_x86", null);
	private static final Platform WIN64_X64 = new WindowsPlatform("win64_x64", WIN32_X86);
	public static final Platform HPUX_PA_RISC = new Platform("hpux_pa-risc", null);

	private static final Platform[] PLATFORMS = { LINUX_X86, LINUX_X64, WIN32_X86, WIN64_X64, HPUX_PA_RISC };

	/**
	 * A Windows platform.
	 */
	public static class WindowsPlatform extends Platform
	{
		private WindowsPlatform(String name, Platform platform32)
		{
			super(name, platform32);
		}
	}

	private final String m_name;
	private final Platform m_platform32;

	/**
	 * @param platform32 the 32-bit sibling, null for a 32-bit platform.
	 */
	private Platform(String name, Platform platform32)
	{
		m_name = name;
		m_platform32 = (platform32 == null) ? this : platform32;
	}

	/**
	 * Returns the platform with that name (case and surrounding blanks ignored), or null if the
	 * name is null or not a known platform.
	 */
	public static Platform getPlatform(String name)
	{
		for (Platform p : PLATFORMS)
		{
			if (p.matches(name))
				return p;
		}
		return null;
	}

	/**
	 * Returns the platform this program runs on, from os.name and os.arch: Windows gives
	 * win64_x64 or win32_x86, HP-UX gives hpux_pa-risc, and any other system is treated as
	 * linux_x64 or linux_x86, by whether the architecture is a 64-bit one.
	 */
	public static Platform getCurrentPlatform()
	{
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
		boolean is64 = arch.contains("64");
		if (os.startsWith("windows"))
			return is64 ? WIN64_X64 : WIN32_X86;
		if (os.startsWith("hp-ux") || os.startsWith("hpux"))
			return HPUX_PA_RISC;
		return is64 ? LINUX_X64 : LINUX_X86;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Returns the 32-bit sibling of this platform, or this platform if it is a 32-bit one.
	 */
	public Platform getPlatform32()
	{
		return m_platform32;
	}

	/**
	 * Tells whether name is this platform's name, ignoring case and surrounding blanks.
	 */
	public boolean matches(String name)
	{
		return name != null && m_name.equalsIgnoreCase(name.trim());
	}
}
