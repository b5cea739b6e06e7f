/*
 * Checks how friend pictures reach the screen, using a loopback HTTP server built for each test.
 * The server serves a generated 16x16 blue PNG at one path and a 404 at another. The widget's view
 * factory is asked for rows, and each row's picture is read back by inflating its RemoteViews and
 * sampling the centre pixel. A successful download is then looked up in the database's image cache
 * and as a file under the external cache directory. The list loader is polled until a failed
 * request stops being pending.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;

import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.ImageCacheEntry;
import com.fentavik.xboxlivefriends.services.UpdateFriendsWidgetService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {

	/**
	 * Started in setUp on a port the system chooses and stopped in tearDown, so each test gets its
	 * own server.
	 */
	private HttpServer server;
	private FriendsDatasource db;

	@Before
	public void setUp() throws Exception {
		// Each test starts from an empty database, so rows and cache entries from earlier tests
		// cannot affect counts.
		db = AppData.freshDatabase();
		Bitmap blue = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		blue.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		// Port 0 asks the system for a free port, which url() reads back; a backlog of 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic.png", exchange -> {
			// The declared length equals the body size, so the client reads the whole PNG.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/missing.png", exchange -> {
			// A length of -1 means no body is sent, and closing the exchange ends the response.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * apply inflates the row's RemoteViews under a throwaway parent, and the cast expects a bitmap
	 * to have been set on the picture. The centre pixel of the 16x16 image is (8, 8).
	 */
	private int shownColor(RemoteViewsService.RemoteViewsFactory factory, int position) {
		Context context = AppData.context();
		ImageView picture = (ImageView) factory.getViewAt(position).apply(context, new FrameLayout(context)).findViewById(R.id.gamerPic);
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	@Test
	public void gamerpicIsDownloadedCachedAndShownAndAFailingUrlShowsThePlaceholder() {
		Friend alpha = AppData.friend(db, "Alpha", true, "Halo", "100");
		alpha.setGamerpicUrl(url("/pic.png"));
		db.updateGamertag(alpha);
		Friend bravo = AppData.friend(db, "Bravo", true, "Halo", "100");
		bravo.setGamerpicUrl(url("/missing.png"));
		db.updateGamertag(bravo);

		Intent adapter = new Intent(AppData.context(), UpdateFriendsWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		// Both friends are on the list, so the factory reports two rows.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(UpdateFriendsWidgetService.class).create().get().onGetViewFactory(adapter);
		assertEquals(2, factory.getCount());

		// The pixel is read straight after getViewAt returns, so getViewAt must finish the
		// download itself for row 0 to show blue.
		assertEquals(Color.BLUE, shownColor(factory, 0));
		ImageCacheEntry cached = db.getImageCache(url("/pic.png"));
		assertNotNull(cached.getResourceId());
		// The cache entry's resource id is the file name under XboxLiveFriendsWidget in the
		// external cache directory.
		assertTrue(new File(AppData.context().getExternalCacheDir(), "XboxLiveFriendsWidget/" + cached.getResourceId()).exists());

		// The 404 URL leaves row 1 with the placeholder, expected as this exact ARGB value.
		assertEquals(0xFFC62828, shownColor(factory, 1));
	}

	@Test
	public void aFailedListPictureIsRequestedAgainLater() throws Exception {
		// requestBitmap returns null while the image is not yet loaded. The loop polls every 50 ms
		// for at most 100 rounds, about five seconds, and the final check requires the failed URL
		// to be out of the pending set.
		ListBitmapLoader loader = new ListBitmapLoader(AppData.context(), new ListView(AppData.context()));
		assertNull(loader.requestBitmap(url("/missing.png"), 1, true, 0, 60, 60));
		for (int i = 0; i < 100 && loader.isPending(url("/missing.png")); i++) {
			Thread.sleep(50);
		}
		assertFalse(loader.isPending(url("/missing.png")));
	}
}
