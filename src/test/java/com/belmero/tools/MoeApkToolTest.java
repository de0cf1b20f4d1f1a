/*
 * End-to-end tests that start MoeApkTool, or this class's own main driving SplitApk, as separate
 * JVMs inside a temporary work folder, then check exit codes, printed text and the files left
 * behind. workFolder prepares that folder by calling the stub apktool script, aapt and keytool.
 * Each test then launches the tool through start, which calls run. run merges errors into the
 * output, logs both to a file and asserts the exit code, so every external step fails the test
 * with its own output.
 */
package com.belmero.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoeApkToolTest {

	/**
	 * Base names of the apks: each becomes name.apk, and the tests expect
	 * name-out/name-channel.apk for each one.
	 */
	static final String[] APKS = { "moeapk", "game" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs cmd in dir, fails unless it exits with exit, and returns its output and errors.
	String run(File dir, int exit, String... cmd) throws Exception {
		File log = File.createTempFile("log", ".txt", tmp.getRoot());
		// Output goes to a file rather than a pipe, so a child that prints a lot cannot stall on a
		// full pipe buffer while waitFor blocks.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		int code = p.waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The captured output is the failure message, so a wrong exit code shows what the command
		// printed.
		assertEquals(out, exit, code);
		return out;
	}

	// Starts main in dir, as the user starts MoeApkTool from the folder holding the apks.
	String start(File dir, int exit, Class<?> main, String... args) throws Exception {
		// The child uses this JVM's java and class path, so it can load the compiled tool and this
		// test class; args are appended after the main class name.
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				main.getName() };
		String[] all = new String[cmd.length + args.length];
		System.arraycopy(cmd, 0, all, 0, cmd.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		return run(dir, exit, all);
	}

	// A folder laid out as the README says: the apks, a keystore, the launcher jar and, unless
	// channels is null, info/channel.txt.
	File workFolder(String channels) throws Exception {
		File dir = tmp.newFolder("work");
		// The script runs with dir as its working directory, so what it writes lands beside the
		// apks.
		run(dir, 0, "bash", new File("stubs/make-shaka-apktool.sh").getAbsolutePath());
		// The manifest lives in the temporary root, outside dir, so it never shows up among the
		// work folder's files.
		File manifest = tmp.newFile("AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.moe\" android:versionCode=\"1\"/>").getBytes("UTF-8"));
		for (String name : APKS) {
			run(dir, 0, "aapt", "package", "-M", manifest.getPath(), "-I",
					"/usr/share/android-framework-res/framework-res.apk", "-F", name + ".apk");
		}
		// Store and key share the password 123456 under alias moe, the values the tests pass as
		// keyFile, keyName and keyPasswd.
		run(dir, 0, "keytool", "-genkeypair", "-keystore", "test.keystore", "-storepass", "123456", "-keypass",
				"123456", "-alias", "moe", "-keyalg", "RSA", "-dname", "CN=moe", "-validity", "365");
		if (channels != null) {
			Files.write(new File(dir, "info/channel.txt").toPath(), channels.getBytes("UTF-8"));
		}
		return dir;
	}

	@Test
	public void wrongArgumentsPrintUsageAndBuildNothing() throws Exception {
		File dir = tmp.newFolder("work");
		new File(dir, "game.apk").createNewFile();
		// keyPasswd is left out: the tool still exits 0, and dir must hold nothing but game.apk
		// afterwards.
		String out = start(dir, 0, MoeApkTool.class, "test.keystore", "moe");
		assertTrue(out, out.contains("usage: java -jar MoeApkTool.jar keyFile keyName keyPasswd"));
		assertTrue(out, out.contains("Example: java -jar MoeApkTool.jar myAndroidkey jdoe 123456"));
		assertArrayEquals(new String[] { "game.apk" }, dir.list());
	}

	// Runs SplitApk for args[0], then hands each further argument to its runCmd.
	public static void main(String[] args) {
		// args[0] is an apk base name such as "game"; the other three arguments are fixed.
		SplitApk split = new SplitApk(args[0], "k", "n", "p");
		for (int i = 1; i < args.length; i++) {
			split.runCmd(args[i]);
		}
	}

	@Test(timeout = 60000)
	public void runCmdEchoesTheCommandsOutput() throws Exception {
		File dir = workFolder(null);
		// Errors are read along with the output, so a command that writes many of them still ends.
		Files.write(new File(dir, "noisy.sh").toPath(), "yes moe | head -n 20000 >&2\necho done\n".getBytes("UTF-8"));
		String out = start(dir, 0, MoeApkToolTest.class, "game", "echo moe channel", "sh noisy.sh");
		// Expects OK, then the echo's line, then the first of noisy.sh's 20000 error lines, in
		// that order.
		assertTrue(out, out.contains("\nOK\nmoe channel\nmoe\n"));
		// The last error line comes before "done", so the whole noisy output was read.
		assertTrue(out.endsWith("\nmoe\ndone\n"));
	}

	@Test
	public void buildsOneSignedApkForEveryApkAndChannel() throws Exception {
		File dir = workFolder("c1\nc2\n");
		String out = start(dir, 0, MoeApkTool.class, "test.keystore", "moe", "123456");
		assertTrue(out, out.contains("ALL IS OK"));
		for (String name : APKS) {
			File outDir = new File(dir, name + "-out");
			// Sorted because File.list returns names in no set order.
			assertArrayEquals(new String[] { name + "-c1.apk", name + "-c2.apk" }, sorted(outDir.list()));
			for (String chid : new String[] { "c1", "c2" }) {
				File apk = new File(outDir, name + "-" + chid + ".apk");
				// Opens the apk as a zip file system; MOE_CHANNEL must hold exactly the channel
				// id, with no trailing newline.
				try (FileSystem zip = FileSystems.newFileSystem(apk.toPath(), (ClassLoader) null)) {
					assertEquals(chid, new String(Files.readAllBytes(zip.getPath("assets/MOE_CHANNEL")), "UTF-8"));
				}
				run(dir, 0, "jarsigner", "-verify", "-strict", "-keystore", "test.keystore", "-storepass", "123456",
						apk.getPath(), "moe");
			}
		}
		// A failed signing stops the run, and it does not end in ALL IS OK beside the last run's apks.
		out = start(dir, 1, MoeApkTool.class, "test.keystore", "moe", "wrong");
		assertFalse(out, out.contains("ALL IS OK"));
	}

	@Test
	public void withoutChannelFileTheApkIsDecodedButNothingBuilt() throws Exception {
		File dir = workFolder(null);
		String out = start(dir, 0, MoeApkTool.class, "test.keystore", "moe", "123456");
		assertTrue(out, out.contains("ALL IS OK"));
		for (String name : APKS) {
			assertTrue(new File(dir, name + "/apktool.yml").isFile());
			// apktool.yml shows the decode ran; name-out must exist and be empty, since a missing
			// folder gives null and fails the check.
			assertArrayEquals(new String[0], new File(dir, name + "-out").list());
		}
	}

	static String[] sorted(String[] names) {
		// Sorts in place and returns the same array, for use inside an assertion.
		java.util.Arrays.sort(names);
		return names;
	}
}
