/*
 * Identifies the running operating system and CPU architecture from the JVM's os.name, os.arch and
 * os.version properties. On Linux it narrows the result by reading /etc release files and
 * /proc/version. Each constant can name a parent, which builds a tree whose roots are the
 * constants without one (UNKNOWN, MSDOS, WINDOWS, UNIX); isInstanceOf and getBaseOS walk up that
 * chain. getOS, getArch and getOSVersion each work out their answer on the first call and cache it
 * in a static field. getOSVersion calls getOS first so it knows whether to read Linux files, run a
 * macOS command or reuse the Windows kernel version.
 */
package com.calrolia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A constant's parent is its more general family, so one chain answers every family test; for
 * example CENTOS -> REDHAT -> FEDORA -> LINUX -> UNIX makes CENTOS.isLinux() and CENTOS.isUnix()
 * both true.
 */
public enum CLSOperatingSystem implements Serializable {
	UNKNOWN,

	MSDOS,

	WINDOWS,

	WINNT(WINDOWS),

	WIN2000(WINDOWS),

	WIN2000ADV(WIN2000),

	WIN2000PRO(WIN2000),

	WIN2000SRV(WIN2000),

	WINXP(WINDOWS),

	WINXPHOME(WINXP),

	WINXPPRO(WINXP),

	WIN2003(WINDOWS),

	WINNETENT(WIN2003),

	WINNETSTD(WIN2003),

	WINNETWEB(WIN2003),

	WINNETBUS(WIN2003),

	WINVISTA(WINDOWS),

	WINVISTAENT(WINVISTA),

	WINVISTASTD(WINVISTA),

	WINVISTAWEB(WINVISTA),

	WINVISTA2008(WINVISTA),

	WIN2008(WINDOWS),

	WIN2012(WINDOWS),

	WIN2012R2(WIN2012),

	WIN7(WINDOWS),

	WIN8(WINDOWS),

	WIN8_1(WIN8),

	WIN8SRV(WINDOWS),

	WIN2008R2(WINDOWS),
	//Windows 10
	WIN10(WINDOWS),

	WIN10SRV(WINDOWS),

	UNIX,

			LINUX(UNIX),

			FEDORA(LINUX),

			REDHAT(FEDORA),

					CENTOS(REDHAT),

			DEBIAN(LINUX),

					UBUNTU(DEBIAN),

			SUSE(LINUX),

				OPENSUSE(SUSE),

				SUSEENT(SUSE),

			MANDRIVA(LINUX),

			MANDRAKE(LINUX),

	SOLARIS(UNIX),

	FREEBSD(UNIX),

			/**
			 * MACOS descends from FREEBSD, so isFreeBSD() and isUnix() are true for MACOSX,
			 * MACOSLEGACY, IPHONE and IPAD as well.
			 */
			MACOS(FREEBSD),

			MACOSX(MACOS),

			MACOSLEGACY(MACOS),

			IPHONE(MACOS),

			IPAD(MACOS),

	NETWARE(UNIX),

			NETWARE6(NETWARE),

	HPUX(UNIX),

	AIX(UNIX),

	ANDROID(UNIX),

	/**
	 * OS2 hangs under UNKNOWN, so OS2.isInstanceOf(UNKNOWN) is true and OS2.getBaseOS() returns
	 * UNKNOWN.
	 */
	OS2(UNKNOWN);

	/**
	 * Null only for the root constants, which is where getBaseOS and isInstanceOf stop walking.
	 */
	private final CLSOperatingSystem parent;

	/**
	 * getOS compares these with os.version by exact string equality, and several values are shared
	 * (6.1, 6.2, 6.3), so the order of its branches decides which constant is chosen.
	 */
	private static final String WINDOWS_2000_VERSION = "5.0";
	private static final String WINDOWS_XP_VERSION = "5.1";
	private static final String WINDOWS_2003_VERSION = "5.2";
	private static final String WINDOWS_VISTA_VERSION = "6.0";
	private static final String WINDOWS_7_VERSION = "6.1";
	private static final String WINDOWS_2008_VERSION = "6.1";
	private static final String WINDOWS_2012_VERSION = "6.2";
	private static final String WINDOWS_2012R2_VERSION = "6.3";
	private static final String WINDOWS_8_VERSION = "6.2";
	private static final String WINDOWS_8_1_VERSION = "6.3";

	private static final String osName;
	private static final String osArch;
	private static final String kernelVersion;
	/**
	 * Cache for getOSVersion; it stays null until the first call stores a value.
	 */
	private static String osVersion = null;

	static {
		osName = System.getProperty("os.name");
		osArch = System.getProperty("os.arch");
		kernelVersion = System.getProperty("os.version");
	}

	/**
	 * Caches for getOS and getArch, filled on first use and reused afterwards.
	 */
	private static CLSOperatingSystem OS = null;
	private static CLSOSArchitecture ourArch = null;

	private CLSOperatingSystem(CLSOperatingSystem parent) {
		this.parent = parent;
	}

	private CLSOperatingSystem() {
		this.parent = null;
	}

	public boolean isSolaris() {
		return isInstanceOf(SOLARIS);
	}

	public boolean isNetware() {
		return isInstanceOf(NETWARE);
	}

	public boolean isUnix() {
		return isInstanceOf(UNIX);
	}

	public boolean isLinux() {
		return isInstanceOf(LINUX);
	}

	public boolean isMacOS() {
		return isInstanceOf(MACOS);
	}

	public boolean isWindows() {
		return isInstanceOf(WINDOWS);
	}

	public boolean isFreeBSD() {
		return isInstanceOf(FREEBSD);
	}

	public CLSOperatingSystem getPlatform() {
		return getBaseOS();
	}

	/**
	 * Follows parent links up to the root; for example UBUNTU -> DEBIAN -> LINUX -> UNIX returns
	 * UNIX, and WIN8_1 -> WIN8 -> WINDOWS returns WINDOWS.
	 */
	public CLSOperatingSystem getBaseOS() {
		CLSOperatingSystem os = this;
		while (os.parent != null) {
			os = os.parent;
		}
		return os;
	}

	/**
	 * True when other is this constant or one of its ancestors. The walk only goes upward, so
	 * WINXPHOME.isInstanceOf(WINDOWS) is true but WINDOWS.isInstanceOf(WINXP) is false.
	 */
	public boolean isInstanceOf(CLSOperatingSystem other) {
		if (other == null) {
			return false;
		}
		CLSOperatingSystem os = this;
		while (os != null) {
			if (os == other) {
				return true;
			}
			os = os.parent;
		}
		return false;
	}


	public static String getOSVersion() {
		if (osVersion == null) {
			final CLSOperatingSystem distroOS = getOS();
			if (distroOS.isInstanceOf(LINUX)) {
				// Only REDHAT and CENTOS pass this test, because FEDORA is REDHAT's parent and not
				// its descendant. For a first line "CentOS Linux release 7.9.2009 (Core)" the
				// first match is "7.9".
				if (distroOS.isInstanceOf(REDHAT) && (new File("/etc/redhat-release")).exists()) {
					try (BufferedReader br = new BufferedReader(new FileReader("/etc/redhat-release"))){
						String line = br.readLine();
						if (line != null) {
							Matcher m = Pattern.compile("\\d.\\d+").matcher(line);
							if (m.find()) {
								osVersion = m.group();
								return osVersion;
							}
						}
					} catch (Exception e) {}
				}

				// Reached when redhat-release is absent or unreadable, or when its first line
				// holds no match. A failure in any source falls through to the next one.
				if ((new File("/etc/os-release")).exists()) {
					FileInputStream fileInput = null;
					try {
						fileInput = new FileInputStream(new File("/etc/os-release"));
						Properties properties = new Properties();
						properties.load(fileInput);
						if (properties.containsKey("VERSION_ID")) {
							// Properties reads the file as key=value lines; the quotes are
							// removed, so VERSION_ID="22.04" gives 22.04.
							osVersion = properties.getProperty("VERSION_ID").replace("\"", "");
							return osVersion;
						}
					} catch (Exception e) {
					} finally {
						try { if (fileInput != null) fileInput.close(); } catch (Exception e) { }
					}
				}

				final List<String> out = new ArrayList<>();
				// The version is used only when the command exits with 0 and prints at least one
				// line. A first line "Release:\t22.04" splits on whitespace into ["Release:",
				// "22.04"], so parts[1] is taken.
				if ((new File("/usr/bin/lsb_release")).exists() && CLSProcess.tryExecAndWait(new String[]{"/usr/bin/lsb_release", "-r"}, out) == 0 && out.size() > 0) {
					String[] parts = out.get(0).split("\\s+");
					osVersion = parts.length > 1 ? parts[1] : "0.0";
					return osVersion;
				}
				// Once every Linux source has failed, "0.0" is cached, so later calls do not try
				// the sources again.
				osVersion = "0.0";
			} else if (distroOS.isMacOS()) {
				osVersion = CLSProcess.tryExecAndRead(new String[] { "sw_vers", "-productVersion" }, 0L);
				// The fallback is returned without being cached, so a later call runs sw_vers
				// again.
				if (osVersion == null) {
					return "0.0";
				}
			} else if (distroOS.isInstanceOf(WINDOWS)) {
				// Windows reports the raw os.version kernel string, for example "6.1", and not a
				// product name.
				osVersion = kernelVersion;
			} else {
				osVersion = "0.0";
			}
		}
		return osVersion;
	}


	public static CLSOperatingSystem getOS() {
		if (OS == null) {
			// Name tests run from specific to general: "mac os x" before "mac os" and "windows nt"
			// before "windows", because each longer name contains the shorter one.
			String name = osName.toLowerCase();
			if (name.contains("linux")) {
				OS = determineLinuxDistribution();
			} else if (name.contains("mac os x")) {
				OS = MACOSX;
			} else if (name.contains("mac os")) {
				OS = MACOS;
			} else if (name.contains("sunos") || name.contains("solaris")) {
				OS = SOLARIS;
			} else if (name.contains("freebsd")) {
				OS = FREEBSD;
			} else if (name.contains("windows nt")) {
				OS = WINNT;
			} else if (name.contains("windows")) {
				// Order matters where kernel versions repeat. 6.1 always matches WIN7 before
				// WIN2008. 6.2 matches WIN2012 before WIN8. 6.3 matches WIN2012R2 before WIN8_1.
				// The later branches are reached only through a name match. "windows 2012 r2" and
				// "windows 8.1" are tested before "windows 2012" and "windows 8", which they contain.
				if (kernelVersion.equals(WINDOWS_2000_VERSION) || name.contains("windows 2000")) {
					// Either a kernel match or a name match is enough. A name such as "windows 10"
					// with a kernel "10.0" matches no branch and ends up as WINDOWS.
					OS = WIN2000;
				} else if (kernelVersion.equals(WINDOWS_XP_VERSION) || name.contains("windows xp")) {
					OS = WINXP;
				} else if (kernelVersion.equals(WINDOWS_2003_VERSION) || name.contains("windows 2003")) {
					OS = WIN2003;
				} else if (kernelVersion.equals(WINDOWS_7_VERSION) || name.contains("windows 7")) {
					OS = WIN7;
				} else if (kernelVersion.equals(WINDOWS_VISTA_VERSION) || name.contains("windows vista")) {
					OS = WINVISTA;
				} else if (kernelVersion.equals(WINDOWS_2008_VERSION) || name.contains("windows 2008")) {
					OS = WIN2008;
				} else if (kernelVersion.equals(WINDOWS_2012R2_VERSION) || name.contains("windows 2012 r2")) {
					OS = WIN2012R2;
				} else if (kernelVersion.equals(WINDOWS_8_1_VERSION) || name.contains("windows 8.1")) {
					OS = WIN8_1;
				} else if (kernelVersion.equals(WINDOWS_2012_VERSION) || name.contains("windows 2012")) {
					OS = WIN2012;
				} else if (kernelVersion.equals(WINDOWS_8_VERSION) || name.contains("windows 8")) {
					OS = WIN8;
				} else {
					OS = WINDOWS;
				}
			} else if (name.contains("netware")) {
				OS = NETWARE;
			} else if (name.contains("unix")) {
				OS = UNIX;
			} else {
				OS = UNKNOWN;
			}
		}
		return OS;
	}

	public enum CLSOSArchitecture {
		X86,

		X86_64,

		ITANIUM,

		PPC,

		SPARC,

		UNKNOWN
	}

	/**
	 * "x86_64" is tested before "x86" because it starts with "x86" and would otherwise map to X86.
	 * Case is ignored, so "AMD64" gives X86_64 and "ia64" gives ITANIUM.
	 */
	public static CLSOSArchitecture getArch() {
		if (ourArch == null) {
			if (startsWithIgnoreCase(osArch, "x86_64", "amd64")) {
				ourArch = CLSOSArchitecture.X86_64;
			} else if (startsWithIgnoreCase(osArch, "x86", "i386")) {
				ourArch = CLSOSArchitecture.X86;
			} else if (startsWithIgnoreCase(osArch, "i686")) {
				ourArch = CLSOSArchitecture.X86;
			} else if (startsWithIgnoreCase(osArch, "ppc")) {
				ourArch = CLSOSArchitecture.PPC;
			} else if (startsWithIgnoreCase(osArch, "sparc")) {
				ourArch = CLSOSArchitecture.SPARC;
			} else if (startsWithIgnoreCase(osArch, "ia")) {
				ourArch = CLSOSArchitecture.ITANIUM;
			} else {
				ourArch = CLSOSArchitecture.UNKNOWN;
			}
		}
		return ourArch;
	}

	/**
	 * Runs getArch first so the cache is filled, then counts both 32-bit and 64-bit x86 as x86.
	 */
	public static boolean isX86() {
		if (ourArch == null) {
			getArch();
		}
		return (ourArch == CLSOSArchitecture.X86 || ourArch == CLSOSArchitecture.X86_64);
	}

	/**
	 * Only ITANIUM and X86_64 count as 64-bit here, so PPC and SPARC always return false whatever
	 * their word size.
	 */
	public static boolean is64Bit() {
		if (ourArch == null) {
			getArch();
		}
		return (ourArch == CLSOSArchitecture.ITANIUM || ourArch == CLSOSArchitecture.X86_64);
	}

	public static String getName() {
		return osName;
	}

	public static String getKernelVersion() {
		return kernelVersion;
	}

	private static CLSOperatingSystem determineLinuxDistribution() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String fileName) {
				return fileName.endsWith("-release");
			}
		};
		File[] etcList = new File("/etc").listFiles(filter);
		if (etcList != null) {
			for (File etcEntry : etcList) {
				if (!etcEntry.isFile()) {
					continue;
				}
				// The whole path is lowercased, for example "/etc/redhat-release", so a directory
				// name could also match.
				String name = etcEntry.toString().toLowerCase();
				if ((name.contains("redhat")) || (name.contains("red-hat"))) {
					return REDHAT;
				}
				if (name.contains("mandrake")) {
					return MANDRAKE;
				}
				if (name.contains("mandriva")) {
					return MANDRIVA;
				}
				if (name.contains("suse")) {
					return SUSE;
				}
				// If a file cannot be read, it is skipped and the next file is tried.
				try {
					String contents = getFileContentsAsString(etcEntry).toLowerCase();
					// Empty files carry no distribution text and are skipped.
					if (contents.length() <= 0) {
						continue;
					}
					// CENTOS is tested before the Red Hat words, so text that has both yields
					// CENTOS; "fedora" text also maps to REDHAT.
					if (contents.contains("centos")) {
						return CENTOS;
					}
					if ((contents.contains("red hat")) || (contents.contains("redhat")) || (contents.contains("red-hat")) || (contents.contains("fedora"))) {
						return REDHAT;
					}
					if (contents.contains("ubuntu")) {
						return UBUNTU;
					}
					if (contents.contains("debian")) {
						return DEBIAN;
					}
					if (contents.contains("suse")) {
						return SUSE;
					}
					if (contents.contains("mandrake")) {
						return MANDRAKE;
					}
					if (contents.contains("mandriva")) {
						return MANDRIVA;
					}
				} catch (IOException e) {}
			}
		}
		// Same content tests as for the release files, applied to the kernel's version string.
		File versionFile = new File("/proc/version");
		if (versionFile.isFile() && versionFile.exists()) {
			try {
				String contents = getFileContentsAsString(versionFile).toLowerCase();
				if (contents.length() > 0) {
					if (contents.contains("centos")) {
						return CENTOS;
					}
					if ((contents.contains("red hat")) || (contents.contains("redhat")) || (contents.contains("red-hat")) || (contents.contains("fedora"))) {
						return REDHAT;
					}
					if (contents.contains("ubuntu")) {
						return UBUNTU;
					}
					if (contents.contains("debian")) {
						return DEBIAN;
					}
					if (contents.contains("suse")) {
						return SUSE;
					}
					if (contents.contains("mandrake")) {
						return MANDRAKE;
					}
					if (contents.contains("mandriva")) {
						return MANDRIVA;
					}
				}
			} catch (IOException e) {}
		}
		return LINUX;
	}

	/**
	 * For a case-insensitive match both sides are lowercased, so ("Mac OS X", "os x", true) is
	 * true.
	 */
	public static boolean stringContains(String str, String query, boolean bCaseInsensitive) {
		return bCaseInsensitive ? (str.toLowerCase().contains(query.toLowerCase())) : str.contains(query);
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline, so a file holding "a\nb\n" gives "a\nb".
	 * A null file gives "".
	 */
	private static String getFileContentsAsString(File file) throws IOException {
		if (file == null) {
			return "";
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			StringBuilder buf = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(line);
			}
			return buf.toString();
		}
	}


	/**
	 * Convenience utility method that takes a string, and a series of prefixes to match against.
	 * It returns true if the string begins with any of the given prefixes, ignoring case.
	 *
	 * @param str
	 *            The base String to check against.
	 * @param candidatePrefixe
	 *            Possible prefixes for str.
	 *
	 * @return True if str starts with one of candidatePrefixe, ignoring case.
	 */
	private static boolean startsWithIgnoreCase(String str, String... candidatePrefixe) {
		// Both sides are lowercased before startsWith, so "AMD64" matches the prefix "amd64".
		str = str.toLowerCase();
		for (String prefix : candidatePrefixe) {
			if (str.startsWith(prefix.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
