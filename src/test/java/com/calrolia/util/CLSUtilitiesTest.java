/*
 * Exercises the utility classes one test at a time: a 64-bit flag set, two-part map keys, a class
 * loader fed jars built on the fly with the running JDK's javac and jar, values that expire on a
 * timer, a lock, notifiers found by name, and string, type and general helpers. The static
 * CLSNamedNotifiers registry is the only state tests share; the shutdown test reruns this class's
 * main in a separate JVM.
 */
package com.calrolia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calrolia.CLSDefines;
import com.calrolia.CLSProcess;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.zip.Inflater;

import org.junit.Test;

public class CLSUtilitiesTest
{
	/**
	 * Expected wrapped text uses this so it matches on any platform.
	 */
	static final String NL = CLSDefines.LINE_SEPARATOR;

	@Test
	public void bitSetHoldsSixtyFourFlags()
	{
		// set(0, 5) sets bits 0 and 5, giving 1 + 32 = 0x21.
		CLSBitSet bits = new CLSBitSet().set(0, 5);
		assertTrue(bits.check(5));
		assertEquals(0x21L, bits.getFlags());
		// Clearing bit 5 leaves 1, and or with CLSBitSet(4) gives 1 | 4 = 5, so that constructor
		// takes a raw value, not a bit index.
		assertEquals(5L, bits.clear(5).or(new CLSBitSet(4)).longValue());
		// Index 64 is outside a long; check reports false rather than wrapping to the set bit 0.
		assertFalse(bits.check(64));
	}

	@Test
	public void bitSixtyThreeCanBeSet()
	{
		CLSBitSet bits = new CLSBitSet().set(63);
		assertTrue(bits.check(63));
		// Bit 63 is the sign bit, so the flags equal Long.MIN_VALUE.
		assertEquals(Long.MIN_VALUE, bits.getFlags());
	}

	@Test
	public void compoundKeysAndMap()
	{
		assertEquals(new CLSCompoundKey<String, Integer>("a", 1), new CLSCompoundKey<String, Integer>("a", 1));
		assertFalse(new CLSCompoundKey<String, Integer>("a", 1).equals(new CLSCompoundKey<String, Integer>("a", 2)));
		CLSCompoundMap<String, Integer, String> map = new CLSCompoundMap<String, Integer, String>();
		map.put("a", 1, "one");
		map.put("a", 2, "two");
		assertEquals("two", map.get("a", 2));
		assertTrue(map.containsKey("a", 1));
		assertEquals("one", map.removeKey("a", 1));
		// After ("a", 1) is removed the only entry left is ("a", 2, "two").
		CLSCompoundMap<String, Integer, String>.CLSCompoundEntry<String, Integer, String> entry = map.entryIterator().next();
		assertEquals("a 2 two", entry.kp1 + " " + entry.kp2 + " " + entry.value);
		CLSCompoundMap<String, Integer, String>.CLSEntrySet entries = map.new CLSEntrySet();
		// A distinct but equal String still matches, so entries compare values with equals.
		assertTrue(entries.contains(map.new CLSCompoundEntry<String, Integer, String>("a", 2, new String("two"))));
		// Adding through the entry set writes to the map, and a null second key part is allowed.
		assertTrue(entries.add(map.new CLSCompoundEntry<String, Integer, String>("b", null, null)));
		assertTrue(map.containsKey("b", null));
		// retainAll removes the ("b", null) entry from the map too.
		entries.retainAll(Arrays.asList(entry));
		assertEquals(1, map.size());
	}

	/** Compiles the sources, given as class path and text pairs, and packs their classes in a jar. */
	static File jarOf(String... pathsAndSources) throws Exception
	{
		File dir = Files.createTempDirectory("jar").toFile();
		File classes = new File(dir, "classes");
		String bin = System.getProperty("java.home") + "/bin/";
		List<String> javac = new ArrayList<String>(Arrays.asList(bin + "javac", "-d", classes.getPath()));
		// Arguments come in pairs: a slash path without .java, then its source text.
		for (int i = 0; i < pathsAndSources.length; i += 2)
		{
			File source = new File(dir, "src/" + pathsAndSources[i] + ".java");
			source.getParentFile().mkdirs();
			Files.write(source.toPath(), pathsAndSources[i + 1].getBytes("UTF-8"));
			javac.add(source.getPath());
		}
		assertEquals(0, CLSProcess.tryExecAndWait(javac.toArray(new String[0]), null));
		File jar = new File(dir, "classes.jar");
		// -C enters the classes directory and packs only the p tree, so every source must be in
		// package p.
		assertEquals(0, CLSProcess.tryExecAndWait(new String[] { bin + "jar", "cf", jar.getPath(), "-C", classes.getPath(), "p" }, null));
		return jar;
	}

	@Test
	public void classLoaderLoadsAPackagedClassFromAJar() throws Exception
	{
		StringBuilder body = new StringBuilder("package p; public class Foo { public String toString() { return \"foo\"; }");
		for (int i = 0; i < 400; i++)
			body.append(" public String m").append(i).append("() { return \"text number ").append(i).append("\"; }");
		File jar = jarOf("p/Foo", body.append(" }").toString());

		// Given the jar's directory rather than the jar, loadJARFile still finds exactly one
		// class.
		List<Class> classes = new CLSClassLoader(null, new File[] { jar }, getClass().getClassLoader()).loadJARFile(jar.getParentFile());
		assertEquals(1, classes.size());
		assertEquals("p.Foo", classes.get(0).getName());
		assertEquals("foo", classes.get(0).getDeclaredConstructor().newInstance().toString());
	}

	@Test
	public void classLoaderLoadsClassesOfAJarThatUseEachOther() throws Exception
	{
		File jar = jarOf("p/Shape", "package p; public abstract class Shape { public abstract int sides(); }",
				"p/Square", "package p; public class Square extends Shape { public int sides() { return 4; } }");
		// Square extends Shape, so defining one class of the jar needs the other resolved through
		// the same loader.
		List<Class> classes = new CLSClassLoader(null, new File[] { jar }, getClass().getClassLoader()).loadJARFile(jar);
		assertEquals(2, classes.size());
		// The list order is not fixed, so Square is picked by name.
		Class square = classes.get(0).getName().equals("p.Square") ? classes.get(0) : classes.get(1);
		assertEquals("p.Square", square.getName());
		assertEquals(4, square.getMethod("sides").invoke(square.getDeclaredConstructor().newInstance()));
	}

	@Test
	public void expiringValueLastsItsTimeout() throws Exception
	{
		// With the flag true, get returns null once the 300 ms timeout passes and the object
		// reports itself invalidated; sleeping 600 ms leaves slack.
		CLSExpiringObject<String> value = new CLSExpiringObject<String>("v", 300, true);
		assertEquals("v", value.get());
		Thread.sleep(600);
		assertNull(value.get());
		assertTrue(value.isInvalidated());
		// Built without the flag, the object still turns invalid but keeps its initial value
		// readable.
		CLSExpiringObject<String> manual = new CLSExpiringObject<String>("m", 100);
		Thread.sleep(300);
		assertFalse(manual.isValid());
		assertEquals("m", manual.getInitialValue());
	}

	@Test
	public void restartedTimerKeepsTheValue() throws Exception
	{
		CLSExpiringObject<String> value = new CLSExpiringObject<String>("v", 10000, true);
		// Restarting the timer before it fires must not clear the value.
		value.startExpirationTimer(10000, true);
		Thread.sleep(200);
		assertEquals("v", value.get());
	}

	@Test
	public void lockIsFairAndInspectable() throws Exception
	{
		CLSLock lock = new CLSLock();
		lock.lock();
		assertTrue(lock.isOwnedByCurrentThread());
		Thread waiter = new Thread(() -> { lock.lock(); lock.unlock(); });
		waiter.start();
		// Polls until the waiter is queued, since thread start timing is not fixed.
		while (!lock.hasWaitingThreads())
			Thread.sleep(10);
		assertTrue(lock.isThreadWaiting(waiter));
		lock.unlock();
		waiter.join(5000);
		// The waiter takes and releases the lock after unlock; join waits for that, so the lock is
		// free for tryLock.
		assertFalse(lock.isLocked());
		assertTrue(lock.tryLock());
	}

	@Test
	public void mapBuilderBuildsMaps()
	{
		// Starts from key, value pairs, then put adds c and remove drops a, leaving b and c.
		Map<String, Integer> map = new CLSMapBuilder<String, Integer>("a", 1, "b", 2).put("c", 3).remove("a").map();
		assertEquals(2, map.size());
		assertEquals(Integer.valueOf(3), map.get("c"));
	}

	@Test
	public void notifiersSignalWaiters() throws Exception
	{
		CLSNotifier notifier = new CLSNotifier("n");
		new Thread(() -> notifier.signal()).start();
		notifier.waitFor(5000);
		// A signalled notifier stays signalled: this second waitFor must return at once, not wait
		// 5 s.
		long start = System.currentTimeMillis();
		notifier.waitFor(5000);
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertFalse(CLSNamedNotifiers.notifyAll("Job"));
		// Names are trimmed and case is ignored, so " Job " is later found as "job" and "JOB".
		CLSNotifier named = CLSNamedNotifiers.createNotifier(" Job ");
		new Thread(() -> CLSNamedNotifiers.notifyAll("job")).start();
		assertTrue(CLSNamedNotifiers.wait("JOB", 5000));
		assertEquals(named, CLSNamedNotifiers.destroy("job"));
		// Threads creating the same new name together must all get one notifier.
		for (int round = 0; round < 1000; round++)
		{
			String name = "race" + round;
			// The barrier frees all four threads together so their create calls overlap.
			CyclicBarrier barrier = new CyclicBarrier(4);
			List<FutureTask<CLSNotifier>> created = new ArrayList<FutureTask<CLSNotifier>>();
			for (int i = 0; i < 4; i++)
			{
				FutureTask<CLSNotifier> task = new FutureTask<CLSNotifier>(() -> { barrier.await(); return CLSNamedNotifiers.createNotifier(name); });
				created.add(task);
				new Thread(task).start();
			}
			// Each thread must have got the very instance now registered under the name.
			for (FutureTask<CLSNotifier> task : created)
				assertSame(task.get(), CLSNamedNotifiers.getNotifier(name));
		}
	}

	@Test
	public void stringHelpers() throws Exception
	{
		assertEquals("a, b", CLSStringUtils.join(", ", "a", "b"));
		assertEquals("a-b", CLSStringUtils.join(Arrays.asList("a", "b"), "-"));
		assertEquals("abc", CLSStringUtils.strip("--abc--", '-', true, true));
		assertEquals("ab  ", CLSStringUtils.padRight("ab", 4, ' '));
		// Width 3 cuts "abcdef" into two pieces joined by NL, with nothing after the last.
		assertEquals("abc" + NL + "def", CLSStringUtils.wrapText("abcdef", 3));
		// The word after each -p tag is replaced by the mask; other words stay.
		assertEquals("login -p **** -u bob", CLSStringUtils.hideTaggedParameters("login -p secret -u bob", "****", "-p"));
		assertEquals("12", CLSStringUtils.substringByRegexp("version 12 here", "\\d+"));
		assertEquals("text", CLSStringUtils.readContents(new ByteArrayInputStream("text".getBytes())));
		assertTrue(CLSStringUtils.isStringNullOrEmpty(""));
	}

	@Test
	public void wrapTextSeparatesPiecesOnly()
	{
		assertEquals("abc" + NL + "def" + NL + "g", CLSStringUtils.wrapText("abcdefg", 3));
	}

	@Test
	public void removedParametersAreAllHidden()
	{
		// With a null mask each -p and its value are removed, leaving the first word and one
		// trailing space.
		assertEquals("a ", CLSStringUtils.hideTaggedParameters("a -p x -p y", null, "-p"));
		assertEquals("a -p * -p * ", CLSStringUtils.hideTaggedParameters("a -p x -p y", "*", "-p"));
	}

	@Test
	public void typeChecksAndCoercion()
	{
		// yes is true, 0 is false, and an unknown word such as maybe gives the default passed in.
		assertTrue(CLSTypeUtils.coerceBoolean("yes", false));
		assertFalse(CLSTypeUtils.coerceBoolean(0, true));
		assertTrue(CLSTypeUtils.coerceBoolean("maybe", true));
		assertTrue(CLSTypeUtils.isInteger("42"));
		assertFalse(CLSTypeUtils.isLong("4.2"));
		assertTrue(CLSTypeUtils.isDouble("4.2"));
		assertFalse(CLSTypeUtils.isAddressPart("256"));
	}

	@Test
	public void userDataContainerHoldsOneValue()
	{
		CLSUserDataContainer container = new CLSUserDataContainer("first", true);
		// setUserData returns the value it replaces.
		assertEquals("first", container.setUserData("second"));
		String referent = "held";
		// getUserDataValue unwraps the WeakReference; the literal is interned, so it stays
		// reachable.
		container.setUserData(new WeakReference<String>(referent));
		assertEquals("held", container.getUserDataValue());
		container.resetUserData();
		assertNull(container.getUserData());
	}

	@Test
	public void miscHelpersRoundTrip() throws Exception
	{
		byte[] data = "some text some text some text".getBytes();
		Inflater inflater = new Inflater();
		// A plain Inflater reads compress output back, and 100 bytes exceed the 29 input bytes.
		inflater.setInput(CLSUtils.compress(data));
		byte[] out = new byte[100];
		assertArrayEquals(data, Arrays.copyOf(out, inflater.inflate(out)));
		assertEquals(new Color(255, 128, 0), CLSUtils.extractColor("(255, 128, 0)"));
		// A UUID has 32 hex digits once its dashes are removed.
		assertEquals(32, CLSUtils.generateUUID().replace("-", "").length());
		assertEquals(8, CLSUtils.generateAndTrimUUID(8).length());
		File file = File.createTempFile("utils", ".txt");
		assertTrue(CLSUtils.writeStringToFile(file, "saved"));
		assertEquals("saved", CLSUtils.readFileToString(file));
		// setBit(3) gives 1 << 3 = 8.
		assertEquals(8L, CLSUtils.setBit(3));
		assertTrue(CLSUtils.getUTCDateTime().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d UTC"));
		assertTrue(CLSUtils.getLocalTime().matches("\\d\\d:\\d\\d"));
		// Breaks at spaces so no line passes 8 chars: "aaa bbb" is 7, adding " ccc" would make 11.
		assertEquals("aaa bbb<br>ccc", CLSUtils.wrapHTMLText("aaa bbb ccc", 8));
		assertEquals("/usr/bin/systemctl poweroff --no-wall", CLSUtils.getShutdownCommand(false, false));
		assertEquals(System.getProperty("user.home"), CLSUtils.GetHomeDirectory(System.getProperty("user.name")));
		assertEquals("bob corp.test", CLSUtils.GetUsernameFromFullname("bob@corp.test") + " " + CLSUtils.GetDomainFromFullname("bob@corp.test"));
	}

	@Test
	public void longWordIsCutInHtml()
	{
		// A word longer than the width is cut into pieces of 5, 5 and 2.
		assertEquals("aaaaa<br>aaaaa<br>aa", CLSUtils.wrapHTMLText("aaaaaaaaaaaa", 5));
	}

	public static void main(String[] args)
	{
		// Entry point for the child JVM of the shutdown test; prints with no newline so the output
		// is one line.
		System.out.print(CLSUtils.getShutdownCommand(true, false));
	}

	@Test
	public void shutdownFallsBackWhenWhichFindsNothing() throws Exception
	{
		// A mount namespace where /usr/bin (systemctl, which) is empty and /usr/sbin holds only a
		// shutdown program.
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> out = new ArrayList<String>();
		// unshare -m gives the shell its own mount namespace, so the tmpfs mounts hide the real
		// directories from the child JVM only, and need rights to mount.
		CLSProcess.tryExecAndWait2(new String[] { "unshare", "-m", "sh", "-c",
				"mount -t tmpfs none /usr/sbin && : > /usr/sbin/shutdown && mount -t tmpfs none /usr/bin && exec " + java
				+ " -cp " + System.getProperty("java.class.path") + " " + CLSUtilitiesTest.class.getName() }, out, true, false);
		// out holds the child's stdout, which is just the printed command.
		assertEquals("[/sbin/shutdown -r now]", out.toString());
	}
}
