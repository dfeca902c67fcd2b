/*
 * Replaces the app's Application class under Robolectric so each test starts from a freshly
 * created app. onCreate first empties and reuses one card folder, then nulls the static singleton
 * fields of every compiled app class, then switches off the sandbox flag. Only then does
 * ZLAndroidApplication's own onCreate run, against that state.
 */
package com.zalratec.areader;

import android.graphics.BitmapFactory;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: each test gets the app as a new process would, with
 * none of the last test's singletons, and activities embedded by an ActivityGroup start as on a
 * device (Robolectric's package manager can't answer the SDK-sandbox check that a new flag adds).
 */
public class TestApplication extends ZLAndroidApplication {
	@Override
	public void onCreate() {
		// These three steps come before super.onCreate so the app's startup code already sees the
		// new card path, the emptied singletons and the flag set to false.
		useOneCard();
		clearSingletons();
		// The fake wraps the real flag implementation with only this flag forced to false, and
		// installing it in Flags' static FEATURE_FLAGS makes Flags answer from it.
		final FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		super.onCreate();
		// The process's first native image decode runs here, on the main thread: made first by
		// two threads at once, it can abort the JVM ("JniConstants: Class not found").
		BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	}

	/**
	 * Robolectric gives each test a new card folder but keeps loaded classes, whose statics
	 * (SDCardIO, LibBookImportManager) hold the first test's card path: every test gets the same,
	 * emptied folder as its card instead.
	 */
	private static void useOneCard() {
		final Path card = Paths.get("target", "card").toAbsolutePath();
		try {
			if (Files.exists(card)) {
				try (Stream<Path> files = Files.walk(card)) {
					// Reverse order lists a folder's contents before the folder, so each folder is
					// already empty when File.delete reaches it. The card folder itself is deleted
					// too and is made again below.
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			Files.createDirectories(card);
		} catch (Exception e) {
			// onCreate can't throw checked exceptions, so an I/O failure is rethrown unchecked and
			// stops the application's setup.
			throw new RuntimeException(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(card);
	}

	/**
	 * Walks the compiled app classes and nulls every static non-final field whose type is the
	 * class itself or one of its supertypes other than Object, which is the shape of a held
	 * singleton instance.
	 */
	private static void clearSingletons() {
		final Path classes = Paths.get("target", "classes");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				final String name = classes.relativize(file).toString().replace(File.separatorChar, '.');
				// Dropping the 6 characters of .class leaves the binary name, nested classes
				// keeping their $; the false argument loads the class without running its static
				// initializer at this point.
				final Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, TestApplication.class.getClassLoader());
				for (Field field : type.getDeclaredFields()) {
					final int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType().isAssignableFrom(type) && field.getType() != Object.class) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
