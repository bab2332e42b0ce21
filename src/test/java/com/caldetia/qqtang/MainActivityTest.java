/*
 * Robolectric tests that drive MainActivity through its timed launch pages, option buttons,
 * points-wall dialogs, background music and exit. setUp gives every media source a fixed length
 * and resets the shared points balance. The helpers then launch the activity, advance the paused
 * main looper's clock, click and idle, read the flipper page, and read the private player by
 * reflection. The exit tests turn System.exit into an exception through a temporary
 * SecurityManager, then restore the previous one.
 */
package com.caldetia.qqtang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.uucun.adsdk.UUAppConnect;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Track length in milliseconds; musicRestartsWhenTrackCompletes idles 10 ms past it to reach
	 * completion.
	 */
	private static final int TRACK_MS = 60000;
	private MainActivity mActivity;

	@Before
	public void setUp()
	{
		// Robolectric's MediaPlayer plays any source it is told the length of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// UUAppConnect keeps one static instance across tests, so its balance is set to 0 here;
		// tests that need a balance set it before launch.
		UUAppConnect.getInstance(null).setPoints(0);
	}

	private void launch()
	{
		// setup() carries the activity through create, start and resume, so its launch timers are
		// already posted.
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// The track can't be read, so the activity is left without a player.
	private void launchWithUnreadableTrack()
	{
		// Every file-descriptor source is keyed as "bg", so the IOException registered for that
		// key is thrown by any descriptor-based setDataSource.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bg");
		ShadowMediaPlayer.addException(DataSource.toDataSource("bg"), new IOException("unreadable"));
		launch();
	}

	private void pass(int seconds)
	{
		// Runs every delayed main-thread message that falls due within the given span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private int page()
	{
		return ((ViewFlipper)mActivity.findViewById(R.id.flipper)).getDisplayedChild();
	}

	private void click(int id)
	{
		mActivity.findViewById(id).performClick();
		// Runs work the click posted, so its effects can be checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean back()
	{
		// True when the activity consumed the back key.
		return mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private MediaPlayer player() throws Exception
	{
		// The field name must match MainActivity's declaration, or getDeclaredField throws
		// NoSuchFieldException.
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer)field.get(mActivity);
	}

	// The latest dialog's message, after its 免费获取 button has opened the offer wall.
	private String dialogOpeningOffers()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// showOffers only shows a toast, so no toast before the click and one after proves the
		// positive button opened the wall.
		assertNull(ShadowToast.getTextOfLatestToast());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		return message;
	}

	@Test
	public void launchShowsSplashThenLogoThenOptionsWithMusic() throws Exception
	{
		launch();
		assertEquals(0, page());
		// Page 0 is the splash; page 1 comes at 2 s without music, and page 2 at 5 s with music.
		pass(2);
		assertEquals(1, page());
		assertFalse(player().isPlaying());
		pass(3);
		assertEquals(2, page());
		assertTrue(player().isPlaying());
	}

	@Test
	public void touchOnLogoSkipsToOptions() throws Exception
	{
		launch();
		pass(2);
		mActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		assertEquals(2, page());
		assertTrue(player().isPlaying());
		// The logo's timer no longer moves the page.
		click(R.id.button2);
		// Three more seconds pass the logo's original 5 s mark, yet the help page (3) stays.
		pass(3);
		assertEquals(3, page());
	}

	@Test
	public void downloadOpensOfferWall()
	{
		launch();
		click(R.id.button1);
		assertTrue(dialogOpeningOffers().startsWith("请先下载镜像"));
	}

	@Test
	public void helpReturnsByButtonAndBackKey()
	{
		launch();
		pass(5);
		click(R.id.button2);
		assertEquals(3, page());
		click(R.id.button7);
		assertEquals(2, page());
		click(R.id.button2);
		// On the help page the back key is consumed and returns to the options page.
		assertTrue(back());
		assertEquals(2, page());
	}

	@Test
	public void installImageSpendsThePrice()
	{
		UUAppConnect.getInstance(null).setPoints(80);
		launch();
		click(R.id.button3);
		// 80 points less the 50 spent leaves 30 in the message.
		assertTrue(dialogOpeningOffers().contains("您目前有30金币"));
	}

	@Test
	public void installImageUnderThePriceOnlyPrompts()
	{
		UUAppConnect.getInstance(null).setPoints(49);
		launch();
		click(R.id.button3);
		// 49 is below the 50 price, so nothing is spent and 49 is reported.
		assertTrue(dialogOpeningOffers().contains("您目前有49金币"));
	}

	@Test
	public void installImagePromptsWhenTheSdkRefusesTheSpend()
	{
		UUAppConnect.getInstance(null).setPoints(80);
		launch();
		// Dropping to 10 after launch makes spendPoints refuse; the message is expected to show
		// the 80 read at launch.
		UUAppConnect.getInstance(null).setPoints(10);
		click(R.id.button3);
		assertTrue(dialogOpeningOffers().contains("您目前有80金币"));
	}

	@Test
	public void soundButtonPausesAndResumesMusic() throws Exception
	{
		launch();
		pass(5);
		Button sound = (Button)mActivity.findViewById(R.id.button5);
		click(R.id.button5);
		assertEquals("音效 → 关", sound.getText().toString());
		assertFalse(player().isPlaying());
		click(R.id.button5);
		assertEquals("音效 → 开", sound.getText().toString());
		assertTrue(player().isPlaying());
		// Relaunches with no player; the label must still toggle.
		launchWithUnreadableTrack();
		click(R.id.button5);
		assertEquals("音效 → 关", ((Button)mActivity.findViewById(R.id.button5)).getText().toString());
	}

	@Test
	public void difficultyButtonCycles()
	{
		launch();
		Button level = (Button)mActivity.findViewById(R.id.button6);
		// Three clicks go medium, hard, easy, back to the starting easy.
		String[] labels = {"难度 → 中等", "难度 → 困难", "难度 → 简单"};
		for (String label : labels)
		{
			click(R.id.button6);
			assertEquals(label, level.getText().toString());
		}
	}

	@Test
	public void exitButtonAndBackKeyReleaseMusicAndEndWithZero() throws Exception
	{
		launch();
		pass(5);
		// The exit button must end the process with status 0 and release the player to END.
		assertEquals(0, exitStatus(() -> click(R.id.button4)));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		launch();
		// Back key straight after launch, on the splash page, also exits with 0.
		assertEquals(0, exitStatus(this::back));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		launchWithUnreadableTrack();
		assertEquals(0, exitStatus(() -> click(R.id.button4)));
	}

	@Test
	public void musicRestartsWhenTrackCompletes() throws Exception
	{
		launch();
		pass(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
		assertTrue(player().isPlaying());
		// A position below 60000 shows playback restarted rather than stopping at the end.
		assertTrue(player().getCurrentPosition() < TRACK_MS);
	}

	/**
	 * Subclasses SecurityException so it can leave System.exit from checkExit.
	 */
	private static class ExitException extends SecurityException
	{
		final int status;
		ExitException(int status) {this.status = status;}
	}

	private static int exitStatus(Runnable action)
	{
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			// Allows every other permission, so only exit is intercepted.
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) {throw new ExitException(status);}
		});
		try
		{
			action.run();
			// Reached only when the action returned without calling System.exit.
			throw new AssertionError("no exit");
		}
		catch (ExitException e) {return e.status;}
		finally {System.setSecurityManager(previous);}
	}
}
