/*
 * Drives the feedback form of the sample app's third tab under Robolectric. Each test opens the
 * form from that tab's intent, fills fields through their PickerViews and answers the screens the
 * buttons start. It then submits and reads what arrived in ServerHelper's data folder,
 * sentforms.txt and formimages. The helpers field and pick find a field by id among the form's
 * children and feed a result back to the form. The cases are a missing required field, a full
 * submission with two images, and a camera result that arrives after the activity was recreated.
 */
package com.wellario.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.ServerHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import robolectrichost.ShadowGeocodingService;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ServerHelper {

	private ActivityController<FeedbackActivity> controller;
	private FeedbackActivity form;

	private void openForm() {
		// The form is started with the content intent of tab tab3.html, so it gets the same extras
		// the tab passes.
		Intent tab = shadowOf(shadowOf(openSampleApp().getTabHost()).getSpecByTag("tab3.html")).getContentAsIntent();
		controller = Robolectric.buildActivity(FeedbackActivity.class, tab).setup();
		form = controller.get();
	}

	private PickerView field(String id) {
		LinearLayout fields = form.findViewById(R.id.feedbackLL);
		for (int i = 0; i < fields.getChildCount(); i++)
			if (fields.getChildAt(i) instanceof PickerView && ((PickerView) fields.getChildAt(i)).field.fieldId.equals(id))
				return (PickerView) fields.getChildAt(i);
		// An unknown id fails the test with the id as its message, rather than returning null.
		throw new AssertionError(id);
	}

	/** Taps the field's button and answers the screen it starts for a result. */
	private void pick(String id, Intent result) {
		field(id).btn.performClick();
		// Takes the intent the button started for a result and delivers RESULT_OK with the given
		// data back to the form, as if that screen had finished.
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	@Test
	public void missingRequiredFieldIsNamedAndNothingIsSent() {
		openForm();
		// Email is required and is left empty, so submit must stop with the message built from its
		// label.
		field("name").ev.setText("Ann");
		form.findViewById(R.id.submitBtn).performClick();
		assertEquals("Email is required", ShadowToast.getTextOfLatestToast());
		// No sentforms.txt means nothing reached the server.
		assertFalse(new File(data, "sentforms.txt").exists());
	}

	@Test
	public void filledFormReachesTheServerWithItsImages() throws Exception {
		// Sets up the shadow geocoding service so that the place chosen in the map picker resolves
		// to the harbour address asserted in the Where line.
		ShadowGeocodingService.atHarbour();
		openForm();
		// The ampersand checks escaping: the mail must carry it as &amp;.
		field("name").ev.setText("Ann & Bo");
		field("email").ev.setText("ann@example.com");
		field("visitdate").btn.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so index 11 is the twelfth month, which PickerView
		// prints as 12 after adding one.
		dialog.updateDate(2026, 11, 24);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		field("place").btn.performClick();
		Intent mapIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, mapIntent).setup().get();
		maps.findViewById(R.id.mapViewBtn).performClick();
		// The map picker's own result intent is handed to the form as the answer for the place
		// field.
		shadowOf(form).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(maps).getResultIntent());

		File photo = new File(appFolder(), "photo1.png");
		// The picked image comes back as a content URI: the provider base followed by the file's
		// absolute path.
		pick("photo", new Intent().setData(Uri.parse(App.internalFileContentProviderUri + photo)));
		File snapshot = new File(appFolder(), "header.png");
		// The camera result carries no data, so the form has to find the shot as snapshot.jpg in
		// external storage; a copy of header.png is placed there first.
		Files.copy(snapshot.toPath(), new File(Environment.getExternalStorageDirectory(), "snapshot.jpg").toPath());
		pick("snapshot", null);

		form.findViewById(R.id.submitBtn).performClick();
		// The submit finishes asynchronously, so the test waits for the confirm message before
		// reading the mail.
		waitFor(() -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
		String mail = Files.readString(new File(data, "sentforms.txt").toPath());
		assertTrue(mail, mail.startsWith("sendtoaddress owner@example.com\nusername demo\nappid 1001\npageid tab3.html\n"));
		assertTrue(mail, mail.contains("Date of visit: 2026-12-24\n"));
		assertTrue(mail, mail.contains("Where: 1 Harbour Street, Seattle <a href=\"http://maps.google.com/maps?q=47.5,-122.25\">VIEW MAP</a>\n"));
		assertTrue(mail, mail.contains("Name: Ann &amp; Bo\nEmail: ann@example.com\n"));
		assertUploaded(mail, "Photo", photo);
		assertUploaded(mail, "Snapshot", snapshot);
	}

	@Test
	public void photoTakenWhileTheFormWasRecreatedLandsInItsField() throws Exception {
		openForm();
		field("snapshot").btn.performClick();
		// The activity is recreated between starting the camera and getting its result, so the
		// pending capture must survive recreation and the field is looked up again in the new
		// form.
		form = controller.recreate().get();
		File photo = new File(Environment.getExternalStorageDirectory(), "snapshot.jpg");
		Files.copy(new File(appFolder(), "header.png").toPath(), photo.toPath());
		// Called directly with the form's SELECT_CAMERA code and null data, the case where a
		// camera returns no intent.
		form.onActivityResult(FeedbackActivity.SELECT_CAMERA, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(photo), field("snapshot").imageUri);
	}

	private void assertUploaded(String mail, String label, File source) throws Exception {
		// Each image is linked in the mail under formimages, and the captured name is where the
		// upload was stored in the data folder.
		Matcher link = Pattern.compile(label + ": <a href=\"http://forms.example/formimages/([^\"]+)\">").matcher(mail);
		assertTrue(mail, link.find());
		File stored = new File(data, "formimages/" + link.group(1));
		// The upload may still be in progress, so the test waits until the stored file reaches the
		// source's size before comparing bytes.
		waitFor(() -> stored.length() == source.length());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(stored.toPath()));
	}
}
