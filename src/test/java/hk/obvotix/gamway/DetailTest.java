/*
 * Robolectric tests that open PropDetail and the screens it leads to against the stub server,
 * driving them through clicks, dialog entries, and activity and permission results delivered by
 * hand. Screens are opened through PropSearchTest's open and with, and anything that depends on a
 * download is waited for with Screens.waitFor instead of being read at once. Admin sign-in state
 * lives in the default preferences under the *_record0 keys, which keptLogin writes directly to
 * set up a signed-in screen.
 */
package hk.obvotix.gamway;

import static hk.obvotix.gamway.PropSearchTest.open;
import static hk.obvotix.gamway.PropSearchTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import java.io.OutputStream;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AppTestRunner gives these tests the stub server and the shared http classes.
 */
@RunWith(AppTestRunner.class)
public class DetailTest {

	/**
	 * Opens a listing with its ref and estate name and returns once the loading layout is gone, so
	 * the caller sees what the feed produced.
	 */
	static PropDetail openDetail(String ref, String cestate) {
		PropDetail detail = open(PropDetail.class, with(PropDetail.class, "ref", ref, "cestate", cestate));
		assertTrue("detail loads", Screens.waitFor(() -> detail.findViewById(R.id.layoutLoading).getVisibility() == View.GONE));
		return detail;
	}

	/**
	 * The newest dialog of any kind, cast to AlertDialog; null before any dialog was shown.
	 */
	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailShowsTheFeedAndItsActionsWork() {
		// The stub feed serves this listing with three photos, four transactions and a contact.
		PropDetail detail = openDetail("P1012", "山景苑");
		assertTrue(Screens.texts(detail).toString(), Screens.texts(detail).containsAll(java.util.List.of("Hillview Estate", "Ref.: S5012", "Green Form", "Chan Tai Man: 55501112")));
		// The estate name passed in becomes the first entry of the viewing history.
		assertEquals("山景苑", PreferenceManager.getDefaultSharedPreferences(detail).getString("prophis_record0", ""));
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
		// The wrapped adapter is counted, so only the transaction rows from the feed are compared.
		assertEquals(4, ((EndlessAdapter) ((ListView) detail.findViewById(R.id.tranListView)).getAdapter()).getWrappedAdapter().getCount());
		assertTrue(Screens.texts(detail.findViewById(R.id.toolbar_more)).contains("More..."));
		// Each toolbar button must be laid out at least as wide as the right edge of its parent's
		// first child, the word it sits on.
		for (int square : new int[] { R.id.toolbar_backbtn, R.id.toolbar_sharebtn }) {
			View button = detail.findViewById(square);
			assertTrue("the square covers its word", button.getWidth() > 0 && button.getWidth() >= ((ViewGroup) button.getParent()).getChildAt(0).getRight());
		}
		View more = detail.findViewById(R.id.toolbar_sharebtn);
		// The share button opens the menu whose first entry shares the listing.
		more.performClick();
		assertSharedFromTheMenu(detail, "P1012");

		// The favourites started empty, so tapping the icon leaves this ref alone in the list.
		detail.findViewById(R.id.icon_myfav).performClick();
		assertEquals("P1012", myFavUtility.getStringFromPreferences(detail, "", "favorites"));

		detail.shareToFriend(null);
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("property_detail.php?ref=P1012"));
		// Registers an app activity that handles https links, so the send link can be resolved;
		// the link carries the contact's number after the 852 country code.
		ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
		IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
		link.addDataScheme("https");
		link.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(detail.getPackageManager()).addActivityIfNotPresent(whatsapp);
		shadowOf(detail.getPackageManager()).addIntentFilterForActivity(whatsapp, link);
		detail.showAlertDialogWhatsapp(null);
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send?phone=85255501112"));
		// The mortgage calculator receives the listing's price as text.
		detail.mortcal2(null);
		Intent mortgage = shadowOf(detail).getNextStartedActivity();
		assertEquals(MortCalEx.class.getName(), mortgage.getComponent().getClassName());
		assertEquals("360", mortgage.getStringExtra("price"));
	}

	@Test
	public void callingAContactAsksForThePhonePermissionThenDials() {
		PropDetail detail = openDetail("P1001", "旭日閣");
		detail.findViewById(R.id.tablerowContact).performClick();
		assertTrue(Screens.waitFor(() -> latestDialog() != null));
		// The negative button is the call choice in this dialog; it asks for CALL_PHONE before
		// dialling.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.waitFor(() -> shadowOf(detail).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Robolectric only records permission requests, so the grant is delivered by hand, with 0
		// being PERMISSION_GRANTED, and only then is the call started.
		detail.onRequestPermissionsResult(101, new String[] { Manifest.permission.CALL_PHONE }, new int[] { 0 });
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:55501101", call.getDataString());
	}

	@Test
	public void tappingAPhotoShowsThemAllFromThatOne() {
		PropDetail detail = openDetail("P1001", "旭日閣");
		ViewPager pager = detail.findViewById(R.id.pager);
		// Moving to the second page makes the pager attach it, so its image can be found.
		pager.setCurrentItem(1);
		Screens.waitFor(() -> pager.getChildCount() > 1);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			// The image is found by its tag, which names the photo it shows, and is tapped.
			for (int j = 0; j < page.getChildCount(); j++)
				if (String.valueOf(page.getChildAt(j).getTag()).endsWith("P1001_2.png"))
					page.getChildAt(j).performClick();
		}
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(1, viewer.getIntExtra("thisposition", -1));
		// The viewer is opened from the very intent the tap started, so it receives the photo list
		// and the index.
		PhotoViewerV2 photos = open(PhotoViewerV2.class, viewer);
		ViewPager full = photos.findViewById(R.id.pager);
		assertEquals(3, full.getAdapter().getCount());
		assertEquals(1, full.getCurrentItem());
	}

	@Test
	public void enquiryChecksItsFieldsInOrderThenPosts() {
		PropEnquiry enquiry = open(PropEnquiry.class, with(PropEnquiry.class, "ref", "P1001", "webser", "90001"));
		// The hints must show no markup characters.
		assertTrue(Screens.texts(enquiry).toString(), !(((EditText) enquiry.findViewById(R.id.editTextContactName)).getHint() + "" + ((EditText) enquiry.findViewById(R.id.editTextContactTel)).getHint()).contains("<"));
		// Each send with a field missing shows that field's message, in the order name, phone or
		// e-mail, then message.
		enquiry.sendOnClick(null);
		assertEquals(enquiry.getString(R.string.Please_enter_your_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) enquiry.findViewById(R.id.editTextContactName)).setText("Wong");
		enquiry.sendOnClick(null);
		assertEquals(enquiry.getString(R.string.Please_input_phone_or_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) enquiry.findViewById(R.id.editTextContactTel)).setText("55509999");
		enquiry.sendOnClick(null);
		assertEquals(enquiry.getString(R.string.Please_input_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Ticking this box is enough to meet the message requirement.
		enquiry.findViewById(R.id.checkBoxContactView).performClick();
		enquiry.sendOnClick(null);
		String sent = enquiry.getString(R.string.Your_enquiry_have_been_sent_EM);
		assertTrue(Screens.waitFor(() -> sent.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Confirming the sent message closes the screen with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(enquiry::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(enquiry).getResultCode());
	}

	@Test
	public void adminLogsInWithTheBranchPasswordAndLogsOut() {
		PropDetail detail = openDetail("P1001", "旭日閣");
		// With no sign-in, entry 1 of the menu starts AdminLogin for a result, passing the
		// listing's branch.
		shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		detail.moreOnClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals("Wong Tai Sin Branch", login.getStringExtra("cbranch"));

		AdminLogin screen = open(AdminLogin.class, login);
		((EditText) screen.findViewById(R.id.editTextPassword)).setText("wrong");
		screen.loginOnClick(null);
		// The login screen's own result is handed back, so a wrong password reaches PropDetail's
		// check and is refused.
		shadowOf(detail).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		String refused = detail.getString(R.string.Password_is_not_correct_CM_Please_try_again_EM);
		assertTrue(Screens.waitFor(() -> refused.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		// A correct password gives the signed-in menu, which has five entries when a camera is
		// present.
		shadowOf(detail).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("password", "wts-admin"));
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 5));
		assertNotEquals("the password is not kept as it was typed", "wts-admin",
				PreferenceManager.getDefaultSharedPreferences(detail).getString("adminloginpassword_record0", ""));
		// Entry 2 picks a picture from the device with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
		detail.moreOnClick(null);

		// Entry 3 of the reopened menu signs out, which brings back the three-entry menu.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		detail.moreOnClick(null);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	/** A sign-in of SYS01 kept as PropDetail keeps it, made the given minutes ago. */
	static void keptLogin(int minutesAgo) {
		// 60000L makes the product a long before it is subtracted; the sid is the MD5 of the id,
		// the password, the time and a fixed suffix.
		long time = System.currentTimeMillis() - minutesAgo * 60000L;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("adminloginsysid_record0", "SYS01").putString("adminloginpassword_record0", "wts-admin")
				.putLong("adminloginlastauthtime_record0", time)
				.putString("adminloginsid_record0", Utils.md5("SYS01wts-admin" + time + "M2Cf")).commit();
	}

	@Test
	public void aKeptLoginLastsThirtyMinutes() {
		PropDetail detail = openDetail("P1001", "旭日閣");
		// A sign-in 29 minutes old still gives the four-entry signed-in menu without a camera, and
		// one 31 minutes old gives the three-entry login menu; both are read from preferences when
		// the menu opens.
		keptLogin(29);
		detail.moreOnClick(null);
		assertEquals("logged in: the upload menu", 4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertSharedFromTheMenu(detail, "P1001");
		PropDetail later = openDetail("P1001", "旭日閣");
		keptLogin(31);
		later.moreOnClick(null);
		assertEquals("expired: the login menu", 3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertSharedFromTheMenu(later, "P1001");
	}

	/** The menu's first entry, Share To Friend, shares the listing's text. */
	static void assertSharedFromTheMenu(PropDetail detail, String ref) {
		// Entry 0 shares in both menus; the chooser wraps the share intent, whose text links to
		// the listing's page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("property_detail.php?ref=" + ref));
	}

	@Test
	public void anUnknownListingShowsNoRecordAndAFailedDownloadTheDialog() {
		// An unknown ref answers with no record and no dialog, while a ref with a stray percent
		// sign fails the download, which shows no record and the connection message.
		PropDetail unknown = open(PropDetail.class, with(PropDetail.class, "ref", "P9999", "cestate", ""));
		assertTrue(Screens.waitFor(() -> unknown.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		PropDetail malformed = open(PropDetail.class, with(PropDetail.class, "ref", "P%1", "cestate", ""));
		assertTrue(Screens.waitFor(() -> malformed.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE));
		assertEquals(malformed.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aCameraPhotoIsShownAndPosted() throws Exception {
		PropDetail detail = openDetail("P1001", "旭日閣");
		// A sign-in made just now makes the menu offer the upload entries.
		keptLogin(0);
		shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		detail.moreOnClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Entry 1 takes a photo; on first use it asks for storage, and the camera starts only once
		// that grant is delivered.
		assertEquals("the first camera use asks for storage", Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		detail.onRequestPermissionsResult(PropDetail.REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 64 by 48 JPEG to the uri where the camera intent asks for the photo to be
		// saved, as a camera app would.
		try (OutputStream out = detail.getContentResolver().openOutputStream(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A RESULT_OK from the camera makes PropDetail start the upload screen for a result.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		PropDetailUploadPhoto upload = open(PropDetailUploadPhoto.class, shadowOf(detail).getNextStartedActivityForResult().intent);
		// The photo has been decoded and shown once the image view has a height.
		assertTrue("the photo shows", Screens.waitFor(() -> upload.findViewById(R.id.imageView).getHeight() > 0));
		assertTrue(((ImageView) upload.findViewById(R.id.imageView)).getDrawable() != null);
		// A unit view choice is made before uploading, and the stub server's answer shows the
		// Upload Complete title.
		upload.findViewById(R.id.buttonUnitView).performClick();
		upload.uploadOnClick(null);
		String done = upload.getString(R.string.Upload_Complete);
		assertTrue(Screens.waitFor(() -> done.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}
}
