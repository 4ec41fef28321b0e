package it.medieval.castle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hostproviders.ContactsProvider;
import hostproviders.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import obexpeer.RemoteObexDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The start (README, Start): the app launched from its launcher as Android launches it, under Robolectric, on a device
 * without the licence app, with the stand-ins of stubs/ registered. Not a test: run on its own with
 * {@code mvn -B test -Dtest=Start}. The app's data folder is kept in target/start/data between runs, so a mode chosen at
 * one start ({@code -Dchoose=tabs} or {@code flat} on the mode chooser) is the saved mode of the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.RemoteDeviceSocket.class)
public class Start {

	private static final File out = new File(System.getProperty("basedir", "."), "target/start");
	private final File data = new File(out, "data");

	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		copy(data.toPath(), app.getDataDir().toPath());
		// a device without the licence app, with the host's providers
		shadowOf(app).declareComponentUnbindable(new ComponentName("it.medieval.license", "it.medieval.license.ALicense"));
		MediaStoreProvider.register();
		ContactsProvider.register();
		// Bluetooth on, paired with the remote device
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice remote = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(remote).setName("Remote device");
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(remote));

		try {
			Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			show(screen);
			final String choice = System.getProperty("choose");
			if (choice != null && screen.findViewById(R.id.option1) != null) {
				System.out.println("choosing: " + choice);
				screen.findViewById("flat".equals(choice) ? R.id.option2 : R.id.option1).performClick();
				show(follow(shadowOf(screen).getNextStartedActivity()));
			}
		} finally {
			// what the app saved stays, as on the device
			QueuedWork.waitToFinish();
			copy(app.getDataDir().toPath(), data.toPath());
		}
	}

	/** The remote Bluetooth device (stubs/obexpeer) serves each socket that the app connects; its storage is target/start/device. */
	@Implements(BluetoothSocket.class)
	public static class RemoteDeviceSocket extends ShadowBluetoothSocket {
		private RemoteObexDevice device;

		@Implementation
		@Override
		protected void connect() throws IOException {
			super.connect();
			final File storage = new File(out, "device");
			storage.mkdirs();
			device = new RemoteObexDevice(storage, 4096);
			device.start(getOutputStreamSink(), getInputStreamFeeder());
		}

		/** The app hangs up: the device sees the link drop. */
		@Implementation
		@Override
		protected void close() throws IOException {
			super.close();
			if (device != null) device.close();
		}
	}

	/** Starts the activity of the intent, and each that it starts in turn; returns the last, on screen. */
	private static Activity follow(Intent intent) throws ClassNotFoundException {
		Activity activity = null;
		for (; intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
			System.out.println("started: " + intent.getComponent().getClassName());
			final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			settle();
		}
		return activity;
	}

	/** Runs what the main thread and the app's workers still have to do. */
	private static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}

	/** Prints the screen's visible texts and writes its picture to target/start/ActivityName.png. */
	private void show(final Activity activity) throws IOException {
		final View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(root);
		final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		final File png = new File(out, activity.getClass().getSimpleName() + ".png");
		out.mkdirs();
		try (OutputStream file = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("picture: " + png);
	}

	private static void print(final View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}

	private static void copy(final Path from, final Path to) throws IOException {
		if (!Files.isDirectory(from)) return;
		try (var files = Files.walk(from)) {
			for (final Path file : (Iterable<Path>) files::iterator) {
				final Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
