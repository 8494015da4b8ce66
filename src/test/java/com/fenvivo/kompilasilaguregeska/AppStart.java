package com.fenvivo.kompilasilaguregeska;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=AppStart` (see README). It
 * opens each of the app's launcher screens as the launcher does, with stubs/remote served on this
 * machine, prints what each shows and saves a picture of it as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Started " + app.getClass().getName() + " (" + app.getString(R.string.app_name) + "), "
				+ "getAppContext() = " + AndromoApplication.getAppContext());
		Host host = new Host();
		File pictures = new File("target/screens");
		pictures.mkdirs();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			for (String name : host.launcherScreens())
			{
				AndromoActivity screen = host.launch(Class.forName(name).asSubclass(AndromoActivity.class)).get();
				host.waitFor("the list of " + name, () -> !Audio273129Test.titles(screen).isEmpty());
				System.out.println(name + ": " + screen.getTitle());
				for (String row : Audio273129Test.titles(screen))
				{
					System.out.println("  " + row);
				}
				View window = screen.getWindow().getDecorView();
				Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(picture));
				try (OutputStream out = new FileOutputStream(new File(pictures, screen.getClass().getSimpleName() + ".png")))
				{
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}
}
